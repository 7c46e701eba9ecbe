package com.cytador.client.fb;

/**
 * Tampon de masque qui mémorise s'il a été rempli depuis son dernier effacement.
 */
abstract class MaskTarget extends ManagedTarget {
	/** Vrai une fois que le tampon de masque a été dessiné depuis son dernier effacement. */
	private volatile boolean hasContent;

	/**
	 * The content flag starts false until markFilled() is called.
	 */
	protected MaskTarget(String label, boolean useDepth, boolean linear, int downscale) {
		super(label, useDepth, linear, downscale);
	}

	/** Signale un remplissage réussi. */
	public void markFilled() { this.hasContent = true; }

	/** Vrai si ce masque a été dessiné depuis son dernier effacement. */
	public boolean hasContent() { return this.hasContent; }

	/** Réinitialisation lorsque le masque pourrait être périmé. */
	public void reset() { this.hasContent = false; }

	@Override
	public void clear() {
		// The flag drops after super.clear(), so it never reads empty before the clear is issued.
		super.clear();
		// Un effacement n'est pas un remplissage : le drapeau retombe.
		this.hasContent = false;
	}
}
