/*
 * Wraps a Runnable as a view click listener. Every kind value takes a branch that only runs the
 * runnable, so the kind does not change what a click does.
 */
package com.seldevan.peakhour.ui.profile;

import android.view.View;

public final class RowClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable runnable;

    public RowClickListener(Runnable runnable, int kind) {
        this.kind = kind;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.runnable.run();
                break;
            case 1:
                this.runnable.run();
                break;
            default:
                this.runnable.run();
                break;
        }
    }
}
