/*
 * Wraps a diagnostics result code and payload in a Runnable that, when run, casts the writer's
 * mDiagnostics to the profile installer callback and passes both values to onResultReceived.
 */
package com.seldevan.peakhour.data;

import androidx.profileinstaller.DeviceProfileWriter;
import androidx.profileinstaller.ProfileInstaller$DiagnosticsCallback;

public final class DiagnosticsResultTask implements Runnable {
    public final DeviceProfileWriter writer;
    public final int resultCode;
    public final Object result;

    public DiagnosticsResultTask(DeviceProfileWriter deviceProfileWriter, int diagnosticsResultCode, Object data) {
        this.writer = deviceProfileWriter;
        this.resultCode = diagnosticsResultCode;
        this.result = data;
    }

    @Override
    public final void run() {
        // mDiagnostics is read when run executes, not when the task is constructed.
        ProfileInstaller$DiagnosticsCallback diagnostics = (ProfileInstaller$DiagnosticsCallback) writer.mDiagnostics;
        diagnostics.onResultReceived(resultCode, result);
    }
}
