// Stand-in for Minecraft's FeatureRenderDispatcher (not served by any registry): only the members the astoutline build calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Hands each draw order's submissions to the feature renderers, then empties the storage: models and custom
 * geometry write their vertices and are drawn with their render type (into the stand-in's inert targets).
 */
public class FeatureRenderDispatcher {
    private final ItemFeatureRenderer itemFeatureRenderer = new ItemFeatureRenderer();

    public void renderAllFeatures(SubmitNodeStorage storage) {
        for (SubmitNodeCollection collection : storage.getSubmitsPerOrder()) {
            for (SubmitNodeCollection.Geometry geometry : collection.getGeometrySubmits()) draw(geometry);
            itemFeatureRenderer.render(collection);
        }
        storage.clear();
    }

    private static void draw(SubmitNodeCollection.Geometry geometry) {
        RenderType type = geometry.type();
        if (type.format() == null) return;
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(1024)) {
            BufferBuilder builder = new BufferBuilder(bytes, type.primitiveTopology(), type.format());
            geometry.vertices().accept(builder);
            try (MeshData mesh = builder.build()) {
                if (mesh == null) return;
                int indexCount = mesh.drawState().indexCount();
                GpuBuffer vertices = RenderSystem.getDevice().createBuffer(type::toString, 40, mesh.vertexBuffer());
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(type.primitiveTopology());
                type.prepare().drawFromBuffer(vertices, indices.getBuffer(indexCount), indices.type(), 0, 0, indexCount);
            }
        }
    }
}
