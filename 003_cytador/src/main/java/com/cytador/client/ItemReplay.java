/*
 * Single-method callback that takes an item, a transform, a pose stack, a buffer, and light and
 * overlay values for rendering it.
 */
package com.cytador.client;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_811;

@FunctionalInterface
public interface ItemReplay {
    void render(class_1799 item, class_811 transform, class_4587 poseStack, class_4597 buffer, int light, int overlay);
}
