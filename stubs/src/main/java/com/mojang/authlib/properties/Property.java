// Stand-in for authlib's Property (host).
package com.mojang.authlib.properties;

public class Property {
}
