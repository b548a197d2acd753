// Stand-in for Brigadier's ArgumentType (library).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
