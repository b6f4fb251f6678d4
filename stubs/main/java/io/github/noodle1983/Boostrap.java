package io.github.noodle1983;

/**
 * Stand-in for the engine's native-library loader (io.github.noodle1983.Boostrap): there are no
 * native libraries here, so it only logs the files path it was given.
 */
public class Boostrap {
    public static void InitNativeLibBeforeUnityPlay(String filesDir) {
        System.out.println("Boostrap: InitNativeLibBeforeUnityPlay(" + filesDir + ")");
    }
}
