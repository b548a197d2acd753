// Stand-in for Brigadier's ParsedCommandNode (library): a node matched in the input, with its range.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
}
