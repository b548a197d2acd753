// Stand-in for Brigadier's CommandDispatcher (library).
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
