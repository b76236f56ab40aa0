/*
 * Stand-in for com.cylazo.dhwr.Language, the handwriting engine SDK's language entry (not served):
 * a display name, a DHWR language code and its DHWR.DTYPE_* flags, with the four entries the app
 * uses (DHWRService.setMode, AddObject.setLangMode). The DTYPE flags are written as numbers because
 * DHWR's are not compile-time constants: reading them would load the native library.
 */
package com.cylazo.dhwr;

public class Language {
    public static final Language TYPE_KOREAN =
            new Language("Korean", DHWR.DLANG_KOREAN, 1 << 8 /* DHWR.DTYPE_WANSUNG */);
    public static final Language TYPE_NUMERIC =
            new Language("Numeric", DHWR.DLANG_NUMERIC, 1 << 20 /* DHWR.DTYPE_NUMERIC */);
    public static final Language TYPE_ENGLISH =
            new Language("English", DHWR.DLANG_ENGLISH, (1 << 2) | (1 << 3) /* DHWR.DTYPE_UPPERCASE | DTYPE_LOWERCASE */);
    public static final Language TYPE_PUNC =
            new Language("Punctuation", DHWR.DLANG_PUNC, 1 /* DHWR.DTYPE_NONE */);

    public final String text;
    public final int lang;
    public final int type;

    public Language(String text, int lang, int type) {
        this.text = text;
        this.lang = lang;
        this.type = type;
    }
}
