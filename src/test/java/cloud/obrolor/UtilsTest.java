package cloud.obrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class UtilsTest extends AppTest {

    @Test
    public void filesOnExternalStorageAndStreams() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        utils util = new utils();
        assertTrue(util.writeFile("copia.txt", "first line\nsecond line"));
        assertEquals("first line", util.readFile("copia.txt"));

        byte[] bytes = new byte[3000];
        bytes[2999] = 7;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        utils.CopyStream(new ByteArrayInputStream(bytes), out);
        assertArrayEquals(bytes, out.toByteArray());
        FileInputStream closed = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "copia.txt"));
        closed.close();
        assertThrows(IOException.class, () -> utils.CopyStream(closed, out));

        assertTrue(util.Dataihora().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void jsonStoreKeepsEveryFieldAndReportsAMissingFile() {
        utils util = new utils();
        Dades_App dades = new Dades_App();
        assertEquals(R.string.ErrorExcepcio, util.Llig_JSON(app, dades));

        for (int i = 0; i < Dades_App.MAX_DATA; i++) {
            dades.Data[i] = "value " + i;
        }
        assertEquals(R.string.ResultOk, util.Guarda_JSON(app, dades));
        Dades_App read = new Dades_App();
        assertEquals(R.string.ResultOk, util.Llig_JSON(app, read));
        assertArrayEquals(dades.Data, read.Data);
    }
}
