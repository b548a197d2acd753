// Stand-in for Minecraft's CameraType (host): the three camera perspectives.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

}
