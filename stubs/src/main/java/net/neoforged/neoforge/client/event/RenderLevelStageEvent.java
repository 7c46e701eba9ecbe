// Stand-in for NeoForge's RenderLevelStageEvent (not served by any registry), for the astoutline build: game bus
// events posted as the level render passes each stage. Listeners subscribe to one of the nested stages.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    protected RenderLevelStageEvent() {}

    public static class AfterSky extends RenderLevelStageEvent {}

    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {}

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {}

    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {}

    public static class AfterTranslucentFeatures extends RenderLevelStageEvent {}

    public static class AfterTranslucentParticles extends RenderLevelStageEvent {}

    public static class AfterWeather extends RenderLevelStageEvent {}

    public static class AfterLevel extends RenderLevelStageEvent {}
}
