package unnamed;

//The strings stay behind their keys: a key is shown as it is.
public final class Lang {
    public static String getString(String key) {
        return key;
    }
}
