package cat.ereza.apm.globals;

/**
 * App-wide constants.
 */
public final class SoundsGlobals {

	/** Languages the app is translated to; any other device language falls back to English. */
	public static final String[] SUPPORTED_LANGUAGES = {"ca", "es", "en"};

}
