/*
 * Maps its own Form by name onto java.text.Normalizer.Form. NFD is its only form, so it always
 * decomposes.
 */
package cat.ereza.apm.util;

/**
 * Unicode normalization, handed to java.text.Normalizer.
 */
public class Normalizer {

	public enum Form { NFD }

	public static String normalize(String src, Form form) {
		return java.text.Normalizer.normalize(src, java.text.Normalizer.Form.valueOf(form.name()));
	}
}
