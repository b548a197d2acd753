// Stand-in for authlib's GameProfile (host).
package com.mojang.authlib;

public class GameProfile {
}
