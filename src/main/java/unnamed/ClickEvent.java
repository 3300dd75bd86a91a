/*
 * Records where a click happened, built once through Builder with final fields. Two mutable fields
 * for a download task can be filled in afterwards, before the event is handed to ClickHandler.
 */
package unnamed;

import android.view.View;

/**
 * One click on a native ad: its area, view and position, and for a direct-download ad the state of
 * its download.
 */
final class ClickEvent {
    final ClickArea area;
    final View view;
    final String viewRect;
    final float x;
    final float y;
    /**
     * Null until setTaskId is called.
     */
    String taskId;
    /**
     * -1 means no status has been set; ClickHandler treats 1 as a download to pause and any other
     * value as one to start.
     */
    int taskStatus = -1;

    private ClickEvent(Builder builder) {
        area = builder.area;
        view = builder.view;
        viewRect = builder.viewRect;
        x = builder.x;
        y = builder.y;
    }

    void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    void setTaskStatus(int taskStatus) {
        this.taskStatus = taskStatus;
    }

    static final class Builder {
        private ClickArea area;
        private View view;
        private String viewRect;
        private float x;
        private float y;

        Builder setArea(ClickArea area) {
            this.area = area;
            return this;
        }

        Builder setView(View view) {
            this.view = view;
            return this;
        }

        Builder setViewRect(String viewRect) {
            this.viewRect = viewRect;
            return this;
        }

        /**
         * Coordinates that are never set stay at 0.
         */
        Builder setPosition(float x, float y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /**
         * The event copies the builder's values, so later builder changes do not affect an event
         * already built.
         */
        ClickEvent build() {
            return new ClickEvent(this);
        }
    }
}
