/*
 * Uses reflection over R's nested classes to check that each field naming a packaged resource
 * resolves back to the same type and entry name.
 */
package com.peldavia.energysaver;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** Every resource that ships answers to the number R gives it, under R's name for it. */
    @Test public void eachShippedResourceHasItsNumberFromR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int shipped = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                String name;
                // A field whose value is not a packaged resource is skipped and not counted.
                try { name = res.getResourceTypeName(f.getInt(null)) + "/" + res.getResourceEntryName(f.getInt(null)); } catch (Resources.NotFoundException e) { continue; }
                // Dots in resource names appear as underscores in R field names, so they are
                // mapped before comparing.
                assertEquals(type.getSimpleName() + "/" + f.getName(), name.replace('.', '_'));
                shipped++;
            }
        }
        // This count has to change whenever a resource is added or removed.
        assertEquals(115, shipped);
    }
}
