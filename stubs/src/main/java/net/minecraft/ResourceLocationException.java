// Stand-in for Minecraft's ResourceLocationException (host): thrown for a malformed resource location.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
