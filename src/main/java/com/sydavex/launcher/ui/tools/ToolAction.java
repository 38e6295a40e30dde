/*
 * Models the actions a tool can report. Cancel, Commit and Idle are shared singletons that are
 * compared by identity. MoveTo carries a target index and is compared by value.
 */
package com.sydavex.launcher.ui.tools;

import app.platform.MediaCodecFilter;

public abstract class ToolAction {

    public static final class Cancel extends ToolAction {
        public static final Cancel INSTANCE = new Cancel();
    }

    public static final class Commit extends ToolAction {
        public static final Commit INSTANCE = new Commit();
    }

    public static final class Idle extends ToolAction {
        public static final Idle INSTANCE = new Idle();
    }

    /**
     * Two MoveTo objects are equal exactly when their targetIndex matches, and the hash is the
     * index itself, so equal objects always hash alike.
     */
    public static final class MoveTo extends ToolAction {
        public final int targetIndex;

        public MoveTo(int targetIndex) {
            this.targetIndex = targetIndex;
        }

        @Override
        public final String toString() {
            return MediaCodecFilter.appendIntAndChar(new StringBuilder("MoveTo(targetIndex="), this.targetIndex, ')');
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof MoveTo)) {
                return false;
            }
            return this.targetIndex == ((MoveTo) obj).targetIndex;
        }

        @Override
        public final int hashCode() {
            return this.targetIndex;
        }
    }
}
