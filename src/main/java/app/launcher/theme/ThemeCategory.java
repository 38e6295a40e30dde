/*
 * Immutable value holding a theme category's key, label and count, with equality, hashing and text
 * form all derived from those three fields.
 */
package app.launcher.theme;

public final class ThemeCategory {

    public final String key;
    public final String label;
    public final int count;

    /**
     * Count comes first here, unlike the field order, so callers must pass count, key, label.
     */
    public ThemeCategory(int count, String key, String label) {
        this.key = key;
        this.label = label;
        this.count = count;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ThemeCategory)) {
            return false;
        }
        ThemeCategory that = (ThemeCategory) other;
        if (!this.key.equals(that.key)) {
            return false;
        }
        if (!label.equals(that.label)) {
            return false;
        }
        return count == that.count;
    }

    @Override
    public final int hashCode() {
        // Computes (key hash × 31 + label hash) × 31 + count over the same fields equals compares,
        // so equal instances hash alike.
        int result = this.key.hashCode();
        result = (result * 31) + label.hashCode();
        return (result * 31) + count;
    }

    @Override
    public final String toString() {
        return "ThemeCategory(key=" + this.key + ", label=" + label + ", count=" + count + ')';
    }
}
