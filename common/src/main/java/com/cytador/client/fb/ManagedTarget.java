package com.cytador.client.fb;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.cytador.client.PerfProbe;
import com.cytador.client.debug.OutlineDebug;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;

import org.joml.Vector4f;

/**
 * Cycle de vie d'un tampon hors écran (allocation paresseuse, redimensionnement,
 * effacement, ouverture de passes) commun à tous les tampons de contour.
 */
abstract class ManagedTarget {
	/** Noir transparent utilisé pour les effacements. */
	private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 0f);

	private final String label;
	private final boolean useDepth;
	private final boolean linear;
	private final int downscale;

	/** Créée à la première utilisation, redimensionnée pour suivre la fenêtre. */
	private RenderTarget target;

	protected ManagedTarget(String label, boolean useDepth, boolean linear, int downscale) {
		this.label = label;
		this.useDepth = useDepth;
		this.linear = linear;
		// A downscale below 1 is clamped to 1, which also keeps the size methods from dividing by
		// zero.
		this.downscale = Math.max(1, downscale);
	}

	/**
	 * Integer division rounds down, and the minimum of 1 keeps a tiny window from asking for a
	 * zero-size texture. For example, 1921 wide with downscale 2 gives 960.
	 */
	private int wantedWidth()  { return Math.max(1, Minecraft.getInstance().getWindow().getWidth() / downscale); }
	private int wantedHeight() { return Math.max(1, Minecraft.getInstance().getWindow().getHeight() / downscale); }

	/** Crée la cible au premier appel, puis la redimensionne si la fenêtre a changé. */
	public RenderTarget target() {
		int w = wantedWidth();
		int h = wantedHeight();
		if (this.target == null) {
			// Color is always RGBA8_UNORM; a depth texture exists only when useDepth is true.
			this.target = new TextureTarget(this.label, w, h, this.useDepth, GpuFormat.RGBA8_UNORM);
		} else if (this.target.width != w || this.target.height != h) {
			// Resizing happens only when the size changed, so calling target() every frame is
			// otherwise cheap.
			this.target.resize(w, h); // maintien en phase avec le redimensionnement de la fenêtre
		}
		return this.target;
	}

	/** Vue de la texture couleur. */
	public GpuTextureView colorView() {
		return this.target().getColorTextureView();
	}

	/** Vue de la profondeur, ou {@code null} si {@code useDepth} est faux. */
	public GpuTextureView depthView() {
		return this.useDepth ? this.target().getDepthTextureView() : null;
	}

	/** Vrai si le tampon doit être échantillonné en linéaire. */
	public boolean linear() { return this.linear; }

	/** Efface la couleur, et la profondeur à 0 si la cible en a une. */
	public void clear() {
		if (OutlineDebug.enabled) OutlineDebug.bump("S.vide." + label);
		// Going through target() means clearing before first use allocates the texture.
		RenderTarget t = this.target();
		CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
		if (this.useDepth) {
			if (OutlineDebug.enabled) OutlineDebug.bump("T.efface." + label);
			// Depth is cleared to 0, the same value beginPass() uses.
			enc.clearColorAndDepthTextures(t.getColorTexture(), CLEAR, t.getDepthTexture(), 0.0);
		} else {
			enc.clearColorTexture(t.getColorTexture(), CLEAR);
		}
	}

	/**
	 * Ouvre une passe de rendu SANS effacer : couleur et profondeur gardent leur
	 * contenu. La fermeture est gérée par l'appelant.
	 */
	public RenderPass continuePass() {
		PerfProbe.countFbBind();
		RenderTarget t = this.target();
		CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
		// Empty optionals mean nothing is cleared, so drawing lands on top of the existing color
		// and depth.
		return this.useDepth
				? enc.createRenderPass(() -> label, t.getColorTextureView(), Optional.empty(),
				t.getDepthTextureView(), OptionalDouble.empty())
				: enc.createRenderPass(() -> label, t.getColorTextureView(), Optional.empty());
	}

	/**
	 * Ouvre une passe de rendu qui efface la couleur (et la profondeur à 0 si la cible
	 * en a une). La fermeture est gérée par l'appelant.
	 */
	public RenderPass beginPass() {
		PerfProbe.countFbBind();
		if (OutlineDebug.enabled) OutlineDebug.bump("T.beginPass." + label);
		RenderTarget t = this.target();
		CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
		// The pass clears on open, so a separate clear() beforehand is redundant.
		return this.useDepth
				? enc.createRenderPass(() -> label, t.getColorTextureView(), Optional.of(CLEAR),
				t.getDepthTextureView(), OptionalDouble.of(0.0))
				: enc.createRenderPass(() -> label, t.getColorTextureView(), Optional.of(CLEAR));
	}
}
