/*
 * Sign-in stand-in: the KAS requests through the real server, with the sign-in stand-in plug-in found on the
 * class path as a deployment finds it.
 */
package net.ralrolin.scmi.kasstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import net.ralrolin.scmi.ScmiTestServer;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KasStubTest {

    private static ScmiTestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new ScmiTestServer("net.ralrolin.scmi.DefaultScmiApplication", null);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static Document signIn(String user, String password) throws Exception {
        return DocumentHelper.parseText(server.post("/kas", "<authenticateUser-request version=\"1\"><credentials><username>"
                + user + "</username><password>" + password + "</password></credentials></authenticateUser-request>"));
    }

    private static String texts(Document document, String xpath) {
        return document.selectNodes(xpath).stream().map(node -> ((Node) node).getText()).sorted().toList().toString();
    }

    @Test(timeout = 20000)
    public void rightPasswordGrantsAccessWithDefaultDomainGroupsAndRoles() throws Exception {
        Document answer = signIn("alice", "alice-pw");
        assertEquals("alice", answer.valueOf("/authenticateUser-response/accessGranted/username"));
        assertEquals("alice@example.com", answer.valueOf("//accessGranted/email"));
        assertEquals("[dev, ops]", texts(answer, "//accessGranted/accessGroups/group"));
        assertEquals("[normal]", texts(answer, "//accessGranted/userRoles/role"));
    }

    @Test(timeout = 20000)
    public void wrongPasswordAndEmptyUserAreDenied() throws Exception {
        assertEquals("User could not be authenticated. Wrong user name or password.",
                signIn("alice", "bad").valueOf("/authenticateUser-response/accessDenied/message"));
        assertEquals("User could not be authenticated. No user name given.",
                signIn("", "alice-pw").valueOf("/authenticateUser-response/accessDenied/message"));
    }

    @Test(timeout = 20000)
    public void accessGroupsListsEveryGroup() throws Exception {
        Document answer = DocumentHelper.parseText(server.post("/kas", "<accessGroups-request version=\"1\"/>"));
        assertEquals("[admins, dev, ops]", texts(answer, "/accessGroups-response/accessGroups/group"));
    }

    @Test(timeout = 20000)
    public void csvAnswersTheHandlersJson() throws Exception {
        assertEquals("{ \"error\": \"No mass import file to download.\" }",
                new String(ScmiTestServer.get(server.url("/csv")), StandardCharsets.UTF_8));
    }

    @Test(timeout = 20000)
    public void malformedXmlGivesKasErrorResponse() throws Exception {
        Document answer = DocumentHelper.parseText(server.post("/kas", "<authenticateUser-request"));
        assertTrue(answer.valueOf("/error-response/description"), answer.valueOf("/error-response/description").startsWith("Unrecognized request."));
    }
}
