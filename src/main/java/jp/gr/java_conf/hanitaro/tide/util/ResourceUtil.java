package jp.gr.java_conf.hanitaro.tide.util;

public class ResourceUtil {

    /**
     * The value of the int field of that name in an R class, e.g. getResId("moon_7",
     * R.drawable.class); 0, which is no resource, when there is no such field.
     */
    public static int getResId(String name, Class<?> resourceClass) {
        try {
            return resourceClass.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }
}
