/*
 * Static helpers for the RAM connector: they parse project parameter strings, load ram.properties
 * and filter.properties into a RamConfiguration, build an HTTP client and base URL from that
 * configuration's keys, fetch and parse asset activity XML, and swap or list asset folders under a
 * project state directory. getHttpClient and getRamConnectionString work only once the
 * configuration holds the credential and server base keys, and getXMLFormatActivities sends its
 * GET through executeHttpRequest. Failures these methods detect become ScmiException, except in
 * replaceAssetPath, which throws IOException.
 */
package net.ralrolin.scmi.ram.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;

import net.ralrolin.scmi.exception.ScmiException;
import net.ralrolin.scmi.protocol.ErrorType;
import net.ralrolin.scmi.ram.ramclient.RAMClient;
import net.ralrolin.scmi.util.ScmiUtil;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public final class RAMUtils
{
    private static final Logger LOGGER           = Logger.getLogger(RAMUtils.class);

    /**
     * Splits on '&' into pairs and each pair on '=', URL-decoding the value as UTF-8 but not the
     * key: "community=My%20Team&asset=a1" gives community="My Team" and asset="a1". An empty
     * string gives an empty map, and a repeated key keeps its last value.
     */
    public static HashMap<String, String> getProjectParameters(String paramString)
    {
        HashMap<String, String> parameterMap = new HashMap<String, String>();

        // StringTokenizer merges repeated delimiters and skips empty tokens, so "a=1&&b=2" gives
        // two pairs and "a==1" reads as a=1.
        StringTokenizer sTokenizer = new StringTokenizer(paramString, "&");
        while (sTokenizer.hasMoreElements())
        {
            String paramPair = sTokenizer.nextToken();
            StringTokenizer subTokenizer = new StringTokenizer(paramPair, "=");
            String key = subTokenizer.nextToken();
            String value = subTokenizer.hasMoreElements() ? subTokenizer.nextToken() : null;
            // Rejects a pair with no value ("a" or "a=") or with a second value ("a=1=2").
            if (value == null || subTokenizer.hasMoreElements())
            {
                throw new ScmiException(ErrorType.GENERAL_ERROR,
                                "Failed to parse parameter [" + key + "]. Please check project parameter configuration");
            }

            try
            {
                // A malformed escape such as "%zz" makes decode throw IllegalArgumentException,
                // which is not caught here.
                parameterMap.put(key, URLDecoder.decode(value, "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ScmiException(ErrorType.GENERAL_ERROR,
                                "Failed to parse parameter [" + key + "]. Please check project parameter configuration");
            }

        }

        return parameterMap;
    }

    /**
     * Keys of ram.properties are stored as they are and keys of filter.properties under "filter.",
     * so filter key "type" reads back as "filter.type". If either file is missing from the
     * classpath, this throws.
     */
    public static RamConfiguration loadRamGlobalConfiguration()
    {
        RamConfiguration conf = new RamConfiguration();
        loadConfigFile(conf, RAMConstants.CONF_FILE_PATH, null);
        loadConfigFile(conf, RAMConstants.FILTER_CONF_FILE_PATH, RAMConstants.FILTER_CONF_PREFIX);
        return conf;
    }
    
    /**
     * Registers http on port 80 and https on 443, and answers an authentication challenge from any
     * host, realm or scheme with the ram.username and ram.password values of config.
     */
    public static DefaultHttpClient getHttpClient(RamConfiguration config)
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();

        Scheme http = new Scheme("http", 80, PlainSocketFactory.getSocketFactory());

        SSLContext sslcontext;
        try
        {
            sslcontext = SSLContext.getInstance("TLS");

            // default trust managers, so server certificates are verified
            sslcontext.init(null, null, null);
            // The browser-compatible verifier lets a wildcard certificate for *.example.com match
            // a.b.example.com.
            SSLSocketFactory sf = new SSLSocketFactory(sslcontext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            Scheme https = new Scheme("https", 443, sf);
            httpClient.getConnectionManager().getSchemeRegistry().register(http);
            httpClient.getConnectionManager().getSchemeRegistry().register(https);
        }
        catch (NoSuchAlgorithmException e1)
        {
            // should not happen, Tls
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "SSL connection failed.", e1);
        }
        catch (KeyManagementException e)
        {
            // should not happen
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "SSL connection failed.", e);
        }

        Credentials credentials = new UsernamePasswordCredentials(config.get(RAMConstants.USER_NAME),
                        config.get(RAMConstants.PASSWORD));
        httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
        return httpClient;

    }

    
    public static String getRamConnectionString(RamConfiguration config)
    {
        String baseURL = config.get(RAMConstants.SERVER_BASE);
        int port = 0;
        try
        {
            // getPort is -1 when the base names no port; a base that cannot be parsed stops here
            // with GENERAL_ERROR.
            URL urlCheck = new URL(baseURL);
            port = urlCheck.getPort();
        }
        catch (MalformedURLException e)
        {
            LOGGER.error("Invalid project location.");
            throw new ScmiException(ErrorType.GENERAL_ERROR, "Invalid project location.");
        }

        // No port specified (port == -1) for default port like 80, 443
        if (baseURL.endsWith(String.valueOf(port)) || ((port == -1) && !baseURL.endsWith("/")))
        {
            baseURL += "/";
        }

        if (baseURL.endsWith("/"))
        {
            baseURL += "ram";
        }

        LOGGER.info(String.format("RAM BaseURL: %s", baseURL));
        return baseURL;
    }

    /**
     * Builds a GET or POST by comparing method with the RAMConstants values and returns the
     * response without consuming its entity, which leaves that to the caller. Protocol and I/O
     * failures are logged and rethrown as INTERNAL_ERROR.
     */
    public static HttpResponse executeHttpRequest(DefaultHttpClient httpClient, String url, String method)
    {
        HttpUriRequest request = null;
        HttpResponse response = null;
        if (method.equals(RAMConstants.HTTP_GET))
        {
            request = new HttpGet(url);
        }
        else if (method.equals(RAMConstants.HTTP_POST))
        {
            request = new HttpPost(url);
        }

        try
        {
            response = httpClient.execute(request);
        }
        catch (ClientProtocolException e)
        {
            LOGGER.warn("Failed to communicate with RAM server.");
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to communicate with RAM server.", e);
        }
        catch (IOException e)
        {
            LOGGER.warn("Failed to communicate with RAM server.");
            throw new ScmiException(ErrorType.INTERNAL_ERROR, "Failed to communicate with RAM server.", e);
        }
        return response; 
    }

    public static Document getXMLFormatActivities(DefaultHttpClient httpClient, String ramWsBaseString,
                    String assetUID, String assetVersion)
    {
        StringBuffer sBuffer = new StringBuffer(ramWsBaseString);
        sBuffer.append("assetActivity:guid=");
        sBuffer.append(assetUID);
        sBuffer.append(",");
        sBuffer.append("version=");
        sBuffer.append(assetVersion);
        sBuffer.append(",");
        sBuffer.append("tid=(675,680,690)");

        Document doc = null;
        HttpResponse resp = executeHttpRequest(httpClient, sBuffer.toString(), RAMConstants.HTTP_GET);
        InputStream is = null;
        try
        {
            is = resp.getEntity().getContent();
            SAXReader reader = new SAXReader();
            // do not resolve external entities from the server response
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = reader.read(is);
        }
        catch (IllegalStateException e)
        {
            // All four catches, for already-consumed content, I/O, malformed XML and an
            // unsupported parser feature, log through RAMClient's logger and rethrow
            // INTERNAL_ERROR naming the uid and version.
            RAMClient.LOGGER
                            .warn(String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion));
            throw new ScmiException(ErrorType.INTERNAL_ERROR,
                            String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion), e);
        }
        catch (IOException e)
        {
            RAMClient.LOGGER
                            .warn(String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion));
            throw new ScmiException(ErrorType.INTERNAL_ERROR,
                            String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion), e);
        }
        catch (DocumentException e)
        {
            RAMClient.LOGGER
                            .warn(String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion));
            throw new ScmiException(ErrorType.INTERNAL_ERROR,
                            String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion), e);
        }
        catch (SAXException e)
        {
            RAMClient.LOGGER
                            .warn(String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion));
            throw new ScmiException(ErrorType.INTERNAL_ERROR,
                            String.format("Failed to get asset activities. Asset UID: %s Version: %s", assetUID,
                                            assetVersion), e);
        }
        finally
        {
            // Closes the response stream whether parsing succeeded or threw.
            ScmiUtil.safeClose(is);
        }
        return doc;
    }

    /**
     * Replaces the folder at projStateDir/assetPath with the one at projStateDir/assetTmpPath by
     * deleting the first recursively and then renaming the second. Deletion comes first, so if the
     * rename fails nothing remains at assetPath, the temporary folder stays, and IOException is
     * thrown.
     */
    public static void replaceAssetPath(String projStateDir, String assetPath, String assetTmpPath) throws IOException
    {
        File oldPath = new File(projStateDir, assetPath);
        File newPath = new File(projStateDir, assetTmpPath);

        boolean bSucceeded = false;
        try
        {
            //remove the old asset path
            if (oldPath.exists())
            {
                FileUtils.deleteDirectory(oldPath);
            }

            //rename the new asset path to assetPath
            if (!newPath.renameTo(oldPath))
            {
                throw new IOException(assetTmpPath + " was not successfully renamed to " + assetPath);
            }

            bSucceeded = true;
        }
        finally
        {
            if (bSucceeded)
            {
                //clean up the temporary asset path
                newPath.delete();
            }
        }
    }

    /**
     * Lists every regular file at any depth under projStateDir/relPath as a path relative to that
     * folder: with projStateDir "/s" and relPath "a1", file /s/a1/docs/x.txt yields "docs/x.txt".
     */
    public static List<String> getLocalFileList(String projStateDir, String relPath)
    {
        List<String> fileRelPaths = new ArrayList<String>();

        String absPath = projStateDir + File.separator + relPath;

        File dir = new File(projStateDir, relPath);
        Collection<File> files = FileUtils.listFiles(dir, null, true);
        for (File f : files)
        {
            // Cutting by string length needs projStateDir to be absolute and without a trailing
            // separator. From "/s/" the prefix becomes "/s//a1", one character longer, and
            // "ocs/x.txt" would come out.
            String path = f.getAbsolutePath().substring(absPath.length());
            fileRelPaths.add(path.substring(1));
        }

        return fileRelPaths;
    }

    /**
     * Strips one enclosing pair of braces, so "{AB-12}" becomes "AB-12"; a uid lacking either
     * brace, such as "{AB-12", is returned as it is.
     */
    public static String normalizeAssetUID(String assetUID)
    {
        if (assetUID.startsWith("{") && assetUID.endsWith("}"))
        {
            assetUID = assetUID.substring(1, assetUID.length() - 1);
        }
        return assetUID;
    }

    // Loads the given properties file from the classpath into conf,
    // prefixing the keys with configPrefix when it is not null
    private static RamConfiguration loadConfigFile(RamConfiguration conf, String confFilePath, String configPrefix)
    {
        InputStream is = null;

        is = RamConfiguration.class.getResourceAsStream("/" + confFilePath);

        // The leading "/" makes the name resolve from the classpath root. A missing resource gives
        // a null stream and INVALID_CONFIGURATION, as does an unreadable one below.
        if (is == null)
        {
            throw new ScmiException(ErrorType.INVALID_CONFIGURATION,
                            "Can not find the \"ram.properties\" file in the SCMI_HOME folder");
        }

        Properties prop = new Properties();
        try
        {
            prop.load(is);
        }
        catch (IOException e)
        {
            throw new ScmiException(ErrorType.INVALID_CONFIGURATION,
                            "Can not load the content from the file \"ram.properties\"");
        }
        finally
        {
            ScmiUtil.safeClose(is);
            is = null;
        }

        // Entries are merged into the caller's conf, which is also returned, so a later file
        // overwrites an earlier key with the same final name.
        if (configPrefix != null)
        {
            conf.loadWithPrefix(prop, configPrefix);
        }
        else
        {
            conf.load(prop);
        }

        return conf;
    }
}
