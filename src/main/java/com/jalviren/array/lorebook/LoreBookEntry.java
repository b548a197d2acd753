package com.jalviren.array.lorebook;

/**
 * Immutable data definition for a single lore entry.
 *
 * Fields:
 *  - id: unique string key of the entry (e.g. "atlas", "tenebris")
 *  - displayName: title of the entry
 *  - description: text of the entry
 *  - texturePath: texture reference for the entry
 *  - category: which tab this entry falls under
 */
public final class LoreBookEntry {

    /**
     * Decides which tab an entry appears under.
     */
    public enum Category {
        MAIN,
        VOID_ENTITY,
        VOIDBORN,
        TRUE_FORM
    }

    private final String id;
    private final String displayName;
    private final String description;
    private final String texturePath;
    private final Category category;

    /**
     * Values are stored exactly as passed, with no null or blank checks, so a null comes back
     * unchanged from its getter.
     */
    public LoreBookEntry(String id, String displayName, String description,
                         String texturePath, Category category) {
        this.id          = id;
        this.displayName = displayName;
        this.description = description;
        this.texturePath = texturePath;
        this.category    = category;
    }

    public String   getId()          { return id; }
    public String   getDisplayName() { return displayName; }
    public String   getDescription() { return description; }
    public String   getTexturePath() { return texturePath; }
    public Category getCategory()    { return category; }
}
