// Stand-in for Brigadier's StringArgumentType (library).
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
}
