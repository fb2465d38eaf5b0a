/*
 * Runs the packing tool in a child JVM and checks both ways its output is read back. Settings must
 * load the packed error page as the exact source XML. The .dat file, decrypted with the page key
 * and then gunzipped, must also equal that XML.
 */
import static org.junit.Assert.assertEquals;

import com.brivarel.keystore.HandleKey;
import com.brivarel.platform.Settings;
import com.brivarel.util.CryptUtil;
import com.brivarel.util.GZip;
import com.brivarel.util.RMSManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 18: tool packs the XML assets into the .dat files that Settings reads back from res/raw.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolTest {

    @Test
    public void packedErrorPageIsWhatSettingsReadsBack() throws Exception {
        Path base = Files.createTempDirectory("tool");
        Path assets = Files.createDirectories(base.resolve("assets"));
        Path bin = Files.createDirectories(base.resolve("bin"));
        Path src = Path.of("src/main/assets/z999_home_z_errorpage.xml");
        Files.copy(src, assets.resolve("z999_home_z_errorpage.xml"));
        Files.copy(Path.of("src/main/assets/z999_home_z_errorwidget.xml"),
                assets.resolve("z999_home_z_errorwidget.xml"));

        // The child uses the same java binary and classpath as the test, and runs from bin with
        // assets as its sibling directory.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "tool")
                .directory(bin.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());

        // RMSManager is set up before Settings.init; getErrorPage must then return the XML text
        // unchanged.
        RMSManager.init();
        Settings.init(RuntimeEnvironment.getApplication());
        assertEquals(Files.readString(src), Settings.getErrorPage());
        String packed = Files.readString(bin.resolve("z999_home_z_errorpage.dat"));
        assertEquals(Files.readString(src), new String(
                GZip.unZip(CryptUtil.decryptString(packed, HandleKey.getPageKey())), "UTF-8"));
    }
}
