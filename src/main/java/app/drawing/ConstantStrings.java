/*
 * Holds two fixed groups of string keys: eight in LongKeyStrings and two in ShortKeyStrings. They
 * are final instance fields reached through the longKeys and shortKeys members of a
 * ConstantStrings instance.
 */
package app.drawing;

public final class ConstantStrings {

    public final LongKeyStrings longKeys = new LongKeyStrings();

    public final ShortKeyStrings shortKeys = new ShortKeyStrings();

    public static final class LongKeyStrings {
        public final String key1 = "PLACEHOLDER_ID_1";

        public final String key2 = "PLACEHOLDER_ID_2";

        public final String key3 = "PLACEHOLDER_ID_3";

        public final String key4 = "PLACEHOLDER_ID_4";

        public final String key5 = "PLACEHOLDER_ID_5";

        public final String key6 = "PLACEHOLDER_ID_6";

        public final String key7 = "PLACEHOLDER_ID_7";

        public final String key8 = "PLACEHOLDER_ID_8";
    }

    public static final class ShortKeyStrings {
        public final String keyOne = "PLACEHOLDER_KEY_1";

        public final String keyTwo = "PLACEHOLDER_KEY_2";
    }

}
