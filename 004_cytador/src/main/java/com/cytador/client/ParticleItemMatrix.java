package com.cytador.client;

import org.joml.Matrix4f;

/**
 * Shared holder for captured hand-item matrices, published by the hand render
 * path and read when rendering the enchant embers.
 */
public final class ParticleItemMatrix {
	/**
	 * Static-only holder. Fields stay null until first published. Volatile covers only swapping
	 * the reference, not later changes to a published matrix.
	 */
	private ParticleItemMatrix() {}

	/** Model matrix for the MAIN-hand item. */
	public static volatile Matrix4f mainHand;
	/** Model matrix for the OFF-hand item. */
	public static volatile Matrix4f offHand;
	/** Main-hand item pose captured during the punchy pass. */
	public static volatile Matrix4f punchyMainPose;
	/** Off-hand counterpart of {@link #punchyMainPose}. */
	public static volatile Matrix4f punchyOffPose;
	/** Main-hand model-view matrix captured during the punchy pass. */
	public static volatile Matrix4f punchyMainMV;
	/** Off-hand counterpart of {@link #punchyMainMV}. */
	public static volatile Matrix4f punchyOffMV;
	/** Hand projection matrix captured at hand item render. */
	public static volatile Matrix4f handProj;
	/** Frozen punchy poses. */
	public static volatile Matrix4f punchyMainPoseFrozen;
	/**
	 * Off-hand counterpart of punchyMainPoseFrozen.
	 */
	public static volatile Matrix4f punchyOffPoseFrozen;
}
