/*
 * Checks, through the manifest's launcher intent, that the package exposes exactly two launcher
 * activities, Begin and BeginBackup, and that each one started by that intent shows its title
 * followed by version 1.0.
 */
package com.normebex.app;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LauncherTest extends AppTest {

    /**
     * Queries the launcher activities of this package only and compares their sorted class names,
     * so the order the query returns doesn't matter; an extra or missing launcher fails every test
     * here. The returned copy keeps the action, category and package and adds the chosen
     * component.
     */
    private static Intent launcher(String name) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            names.add(info.activityInfo.name);
        }
        assertEquals(List.of(Begin.class.getName(), BeginBackup.class.getName()), names.stream().sorted().toList());
        return new Intent(main).setComponent(new ComponentName(app(), name));
    }

    @Test
    public void beginShowsTheAppNameWithItsVersion() {
        Begin begin = open(Begin.class, launcher(Begin.class.getName()));
        assertEquals(app().getString(R.string.app_name) + " (1.0)", text(begin, R.id.txt_header_title));
    }

    @Test
    public void beginBackupShowsTheBrandWithItsVersion() {
        BeginBackup splash = open(BeginBackup.class, launcher(BeginBackup.class.getName()));
        assertEquals(app().getString(R.string.app_brand) + " (1.0)", text(splash, R.id.txt_app_brand));
    }
}
