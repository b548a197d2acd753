// Stand-in for DataFixerUpper's MapCodec (library).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
