// Stand-in for DataFixerUpper's RecordCodecBuilder (library).
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O, F> {
}
