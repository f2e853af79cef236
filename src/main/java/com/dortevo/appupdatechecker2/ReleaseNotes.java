/*
 * The changes of one released version, as the update JSON lists them: its version code and name
 * and one line per change. Immutable.
 */
package com.dortevo.appupdatechecker2;

import java.util.Collections;
import java.util.List;

public final class ReleaseNotes {
    public final int versionCode;
    public final String versionName;
    public final List<String> lines;

    public ReleaseNotes(int versionCode, String versionName, List<String> lines) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.lines = Collections.unmodifiableList(lines);
    }
}
