package im.nextmove.app;

import static org.junit.Assert.*;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void starts() throws Exception {
        System.out.println(Host.start());
        System.out.println(Host.command("{\"pluginId\":\"AppIcon\",\"methodName\":\"getCurrent\",\"options\":{}}"));
        System.out.println(Host.command("widgets"));
    }
}
