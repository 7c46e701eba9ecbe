// Stand-in for net.minecraft.client.model.Model (host class not served by any registry), for the astoutline build: only the members the build calls.
package net.minecraft.client.model;

public class Model {
}
