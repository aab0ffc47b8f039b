/*
 * Final class exposing a single string-to-string transform method.
 */
package app.text;

public final class TextTransformer {
    public final String transform(String str) {
        throw null;
    }
}
