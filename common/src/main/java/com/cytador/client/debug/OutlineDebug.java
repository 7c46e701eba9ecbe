package com.cytador.client.debug;

import com.cytador.CytaDor;
import com.cytador.client.OutlineCompositor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.joml.Matrix4fc;

/**
 * Instrumentation temporaire pour diagnostiquer le silhouette (RB).
 *
 * <p>Principe : <b>ne pas deviner, compter</b>. Chaque étage du pipeline raconte
 * ce qu'il a fait (combien de fois il a tourné, quelles valeurs il a vues), puis on
 * confronte au rendu.
 *
 * <p>Désactivé par défaut : passez {@code -Dastoutline.debug=true} à la JVM. Quand il
 * est désactivé, chaque méthode revient immédiatement (un {@code if} sur un booléen
 * volatile).
 *
 * <p>Les compteurs sont dumpés dans le log toutes les {@link #REPORT_EVERY} frames.
 * Toutes les lignes de cette classe commencent par {@code [dbg]} pour les retrouver.
 */
public final class OutlineDebug {
	private OutlineDebug() {}

	/**
	 * Read once at class load from the system property; any value other than "true" (case ignored)
	 * leaves it off. It is public and volatile, so it can be changed at runtime and the next call
	 * sees the change.
	 */
	public static volatile boolean enabled =
			"true".equalsIgnoreCase(System.getProperty("astoutline.debug", "false"));

	/** Nombre de frames entre deux dumps. */
	private static final int REPORT_EVERY = 60;
	/**
	 * Frames since the last dump. It only counts while debug is on, so after re-enabling, the
	 * interval resumes from where it stopped.
	 */
	private static int frames;

	/** Numéro de frame courant, incrémenté par {@link #frame()}. */
	public static volatile long frameId;

	/**
	 * A dump resets each value to 0 but keeps its key, so a stage that stopped running still shows
	 * up with 0.
	 */
	private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();
	/**
	 * Keys already logged by once(); only rearm() clears them.
	 */
	private static final Map<String, Boolean> SEEN = new ConcurrentHashMap<>();
	/** Dernier état notable à afficher à côté d'un compteur (matrice, taille). */
	private static final Map<String, String> FACTS = new ConcurrentHashMap<>();

	/**
	 * Marque un jalon d'une frame, dans l'ordre où il est atteint. Sert à vérifier que
	 * l'ordre du pipeline est celui qu'on croit. Le numéro d'ordre repart à 1 à chaque frame.
	 */
	private static int rbOrdre = 0;
	private static long rbOrdreFrame = -1;

	public static void jalon(String key) {
		if (!enabled) return;
		// The first milestone of a new frame restarts the order. For example, three milestones in
		// frame 12 record "ordre 1", "ordre 2" and "ordre 3", and frame 13 starts again at 1.
		if (rbOrdreFrame != frameId) { rbOrdreFrame = frameId; rbOrdre = 0; }
		bump(key, "ordre " + (++rbOrdre));
	}

	/** +1 à un compteur. No-op si le debug est coupé. */
	public static void bump(String key) {
		if (!enabled) return;
		// computeIfAbsent creates the counter at 0 the first time a key is seen.
		COUNTERS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
	}

	/** +1 et mémorise une chaîne d'état associée (ex. matrice décomposée). */
	public static void bump(String key, String value) {
		if (!enabled) return;
		COUNTERS.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
		// Only the latest value is kept. FACTS is never cleared, so a key shows its last value
		// even in later dumps.
		FACTS.put(key, value);
	}

	/** Loggue un message une seule fois par {@code key}, jusqu'au prochain {@link #rearm()}. */
	public static void once(String key, Supplier<String> message) {
		if (!enabled) return;
		// putIfAbsent checks and marks in one atomic step, so concurrent callers with the same key
		// log at most once.
		if (SEEN.putIfAbsent(key, Boolean.TRUE) != null) return;
		// The supplier runs only when the line is actually logged.
		CytaDor.LOGGER.info("[dbg] {} : {}", key, message.get());
	}

	/**
	 * Loggue un message à chaque occurrence, au niveau avertissement. No-op si le
	 * debug est coupé.
	 */
	public static void note(String key, Supplier<String> message) {
		if (!enabled) return;
		CytaDor.LOGGER.warn("[dbg] {} : {}", key, message.get());
	}

	/** Mémorise l'amplitude min..max d'une grandeur sur l'intervalle de dump. */
	private static final Map<String, float[]> RANGES = new ConcurrentHashMap<>();

	public static void range(String key, float value) {
		if (!enabled) return;
		// compute is atomic per key. The first sample sets both min and max, so a single sample
		// gives amplitude 0.
		RANGES.compute(key, (k, v) -> {
			if (v == null) return new float[] { value, value };
			v[0] = Math.min(v[0], value);
			v[1] = Math.max(v[1], value);
			return v;
		});
	}

	/** Réarme les messages « première fois ». */
	public static void rearm() {
		// Not gated on enabled: this clears even when debug is off.
		SEEN.clear();
	}

	/** À appeler en début de frame : incrémente l'horloge et, périodiquement, dumpe. */
	public static void frame() {
		// frameId keeps advancing while debug is off, so jalon() numbering stays tied to real
		// frames.
		frameId++;
		// Drapeaux par frame, remis à zéro ici, même quand le debug est coupé.
		OutlineCompositor.rbSilhouetteClearedThisFrame = false;
		OutlineCompositor.rbMasqueEfface = false;
		if (!enabled) return;
		// With REPORT_EVERY = 60, the dump fires on the 60th enabled call and the count restarts
		// at 0.
		if (++frames < REPORT_EVERY) return;
		frames = 0;
		StringBuilder sb = new StringBuilder("\n[dbg] ===== rapport sur ").append(REPORT_EVERY).append(" frames =====");
		if (COUNTERS.isEmpty()) {
			// Aucun étage instrumenté n'a compté pendant l'intervalle.
			sb.append("\n[dbg]   AUCUN COMPTEUR. Aucun etage instrumente n'a ete atteint.");
		} else {
			COUNTERS.keySet().stream().sorted().forEach(k -> {
				// getAndSet(0) reads and resets in one step, so increments made during the dump
				// count toward the next interval instead of being lost.
				long v = COUNTERS.get(k).getAndSet(0);
				String extra = FACTS.get(k);
				sb.append("\n[dbg]   ").append(String.format("%-38s %8d", k, v));
				if (extra != null) sb.append("  ").append(extra);
			});
		}
		if (!RANGES.isEmpty()) {
			sb.append("\n[dbg]   --- amplitudes (min..max) ---");
			RANGES.keySet().stream().sorted().forEach(k -> {
				float[] v = RANGES.get(k);
				sb.append("\n[dbg]   ").append(String.format("%-38s %8.4f .. %8.4f   amplitude %.4f", k, v[0], v[1], v[1] - v[0]));
			});
			// Ranges are dropped after each dump, so every report shows only the extremes of its
			// own interval.
			RANGES.clear();
		}
		CytaDor.LOGGER.info(sb.toString());
	}

	/**
	 * Décompose une matrice en « taille des axes » + translation, plus m23 et m33.
	 */
	public static String mat(Matrix4fc m) {
		if (m == null) return "null";
		// Length of each basis column (in JOML, mXY is column X, row Y). A matrix scaled by 2 with
		// no rotation gives 2 on every axis.
		float sx = (float) Math.sqrt(m.m00() * m.m00() + m.m01() * m.m01() + m.m02() * m.m02());
		float sy = (float) Math.sqrt(m.m10() * m.m10() + m.m11() * m.m11() + m.m12() * m.m12());
		float sz = (float) Math.sqrt(m.m20() * m.m20() + m.m21() * m.m21() + m.m22() * m.m22());
		return String.format("echelle(%.4f %.4f %.4f) translation(%.3f %.3f %.3f) m23=%.3f m33=%.3f",
				sx, sy, sz, m.m30(), m.m31(), m.m32(), m.m23(), m.m33());
	}
}
