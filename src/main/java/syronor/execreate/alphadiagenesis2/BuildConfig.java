package syronor.execreate.alphadiagenesis2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
