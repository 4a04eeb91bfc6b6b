/*
 * Runs the shared jobs against the PostgreSQL workspace and adds two cases this workspace rejects.
 */
package com.zenbetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zenbetia.exception.EcityException;
import com.zenbetia.feature.Feature;

import org.junit.Test;

public class PostgreTest extends JobsTest {
    /**
     * Any key other than "sql" makes Example.open return the PostgreSQL workspace.
     */
    protected String db() {
        return "postgre";
    }

    @Test
    public void appendWithoutGeometryFails() throws Exception {
        Feature f = new Feature();
        f.setValue("name", "a");
        try {
            // A feature without geometry is refused on append with this exact message.
            newLayer().append(f);
            fail();
        } catch (EcityException e) {
            assertEquals("geometry is null", e.getMessage());
        }
    }

    @Test
    public void attachmentsAreNotSupported() throws Exception {
        try {
            // This workspace has no attachment manager and throws instead.
            ws.getAttachmentManager("att", "/tmp", "");
            fail();
        } catch (EcityException e) {
            assertEquals("not supported", e.getMessage());
        }
    }
}
