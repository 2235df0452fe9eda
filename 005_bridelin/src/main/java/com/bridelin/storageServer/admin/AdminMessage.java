package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.Xml;
import com.bridelin.security.api.EncryptionRoutine;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;
import com.bridelin.util.XmlParserFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 AdminMessage is a container for tracking a XML formatted administrative
 message intended for the administration servlet.  The first
 part of the message contains an encrypted version of the database password.
 The second part of the message contains the administrative action of the
 message.  Afterwards, there are any number of &lt;name&gt; , &lt;value&gt; tag
 combinations.  The "name" of the tags correlate to the name of the input variable
 of the administration screen.*/

public class AdminMessage
{
    /**
     * @param p_in is the InputSource stream to be read.
     * @return an AdminMessage instance, or null if the message could not be parsed or verified.
     */
    public static AdminMessage parse(InputSource p_in) throws IOException
    {
        try
        {
            // GENERATE DOCUMENT BUILDER
            DocumentBuilder l_parser = XmlParserFactory.getDOMParser();

            //Parses the contents of the specified InputSource as
            //an XML document using the supplied DocumentBuilder
            // and return the resulting Document object.
            Document l_doc = l_parser.parse(p_in);


            // GET TOP NODE
            //Gets the top node of the document which should be the AdminMessage tag
            Element l_top = l_doc.getDocumentElement();


            // READ PASSWORD FROM SECURITY TAG AND COMPARE TO BASEDBPASSWORD
            //Gets a NodeList containing all of the security nodes
            NodeList l_nl = l_top.getElementsByTagName("security");

            //to make sure we actually have an entry
            if(l_nl.getLength() != 1)
                throw new InternalException("AdminMessage:73 no security tag");

            //&lt;security&gt;
            Element l_action = (Element)l_nl.item(0);
            // Only Text children are joined, so comments or nested elements inside the tag are
            // ignored and text split across several nodes is rebuilt in order.
            l_nl = l_action.getChildNodes();
            StringBuffer l_literalValue = new StringBuffer();
            for (int i = 0; i < l_nl.getLength(); i++)
            {
                Node l_node = l_nl.item(i);

                //Text also covers CDATA sections
                if(l_node instanceof Text)
                    l_literalValue.append(l_node.getNodeValue());
            }

            //Get the encryption routine from the parameters
            EncryptionRoutine l_enc = Parameters.getEncryptionRoutine();

            //The string should be a hexadecimal string; surrounding
            //whitespace is trimmed before converting it.
            String l_xmlStr = l_literalValue.toString().trim();

            //Convert the hex representation to raw bytes
            byte[] l_remoteBytes;
            try
            {
                // Any failure converting the hex text, such as odd length or non-hex characters,
                // is logged and rethrown as InternalException, which the outer catch turns into a
                // null result.
                l_remoteBytes = Hex.hexToBytes(l_xmlStr);
            }
            catch(Exception l_e)
            {
                XSSLog.logException(37,"AdminMessage:94",l_e);
                throw new InternalException("AdminMessage:95 hexToBytes threw exception");
            }

            //Create a String from the decrypted bytes
            String l_remoteStr = new String(l_enc.decrypt(l_remoteBytes), StandardCharsets.UTF_8);
            // The decrypted text must match the base database password exactly; any mismatch
            // throws and parse returns null, so no action or pairs are read from an unverified
            // message.
            if(!ParameterMaster.getBaseDBPassword().equals(l_remoteStr))
                throw new InternalException("AdminMessage:87 wrong password");


            // DETERMINE ACTION FROM ACTION TAG
            l_nl = l_top.getElementsByTagName("action");

            // Zero or several action tags reject the whole message; the lookup searches all
            // descendants, so an action nested anywhere below the top element counts.
            if(l_nl.getLength() != 1)
                throw new InternalException("AdminMessage:10");

            l_action = (Element)l_nl.item(0);
            l_nl = l_action.getChildNodes();
            l_literalValue = new StringBuffer();
            for(int i = 0; i < l_nl.getLength(); i++)
            {
                Node l_node = l_nl.item(i);

                if(l_node instanceof Text)
                    l_literalValue.append(l_node.getNodeValue());
            }

            AdminMessage l_response = new AdminMessage();

            //the collected text may contain extra whitespace, so it is trimmed here.
            l_response.setAction(l_literalValue.toString().trim());


            // RETRIEVE NAME,VALUE PAIRS
            l_nl = l_top.getElementsByTagName("valuepair");

            for(int i = 0; i < l_nl.getLength(); i++)
            {
                //for each name value pair
                StringBuffer l_nameValue = new StringBuffer();
                StringBuffer l_valueValue = new StringBuffer();

                //get &lt;valuepair&gt;
                Element l_pair = (Element)l_nl.item(i);

                //returns a NodeList containing only &lt;name&gt; elements
                //inside &lt;valuepair&gt; element
                NodeList l_name = l_pair.getElementsByTagName("name");
                // A valuepair without a name or value child makes item(0) null and the cast
                // element throws NullPointerException, which none of the catches handle, so it
                // escapes parse.
                Element l_nameElement = (Element)l_name.item(0);
                l_name = l_nameElement.getChildNodes();
                for(int j = 0; j < l_name.getLength(); j++)
                {
                    Node l_node = l_name.item(j);

                    if(l_node instanceof Text)
                        l_nameValue.append(l_node.getNodeValue());
                }

                //works the same way as above but for value
                l_name = l_pair.getElementsByTagName("value");
                l_nameElement = (Element)l_name.item(0);
                l_name = l_nameElement.getChildNodes();
                for(int j = 0; j < l_name.getLength(); j++)
                {
                    Node l_node = l_name.item(j);

                    if(l_node instanceof Text)
                        l_valueValue.append(l_node.getNodeValue());
                }

                // Names and values are trimmed, and a repeated name keeps only the last value
                // read.
                l_response.setNameValuePair(l_nameValue.toString().trim(),
                                                l_valueValue.toString().trim());
            }

            // The return sits inside the try so any caught parse or verification failure falls
            // through to the null below.
            return l_response;
        }
        catch (SAXException l_saxe)
        {
            XSSLog.logException(37,"AdminMessage:146",l_saxe);
        }
        catch(InternalException l_ie)
        {
            XSSLog.logException(37,"AdminMessage:151",l_ie);
        }
        catch (ParserConfigurationException l_pce)
        {
            XSSLog.logException(37,"AdminMessage:152",l_pce);
        }
        // Callers must treat null as rejection: it covers malformed XML, parser setup failure, a
        // missing or wrong password, and a bad action tag alike.
        return null;
    }

    public AdminMessage()
    {
    }

    /**
     * Creates an Administration message with the specified action.
     * @param p_action is the action.
     */
    public AdminMessage(String p_action)
    {
        m_action = p_action;
    }

    /**
     * Returns the current action of the message.
     * @return the action.
     */
    public String getAction()
    {
        return m_action;
    }

    /**
     * Sets the action of this message.
     * @param p_action is the action.
     */
    public void setAction(String p_action)
    {
        m_action = p_action;
    }

    /**
     * Gets the name value pairs for this message.
     * @return a reference to the internal list of name value pairs.
     */
    public Properties getNameValuePairs()
    {
        // The live Properties object is returned, so changes made by the caller alter what
        // writeMessage later sends.
        return m_nameValuePairs;
    }

    /**
     * Sets a name value pair to the message.  If the name already exists,
     * then that name is replaced by the given value.
     * @param p_name the name.
     * @param p_value the value.
     */
    public void setNameValuePair(String p_name, String p_value)
    {
        m_nameValuePairs.setProperty(p_name, p_value);
    }

    public void setIsLocal(boolean p_isLocal)
    {
        m_isLocal=p_isLocal;
    }

    public boolean getIsLocal()
    {
        return m_isLocal;
    }

    /**
     * Formats the data stored in this object into an XML message string and
     * outputs it.
     * @param p_out is the output for the message to be written to.
     * @throws InternalException if the message could not be written.
     */
    public void writeMessage(PrintWriter p_out) throws InternalException
    {
        try
        {
            // BEGIN GATHERING MESSAGE
            p_out.println(Xml.XML_HEADER);
            p_out.print("<adminMessage><action>");
            // The action is written raw between tags, so it must not contain XML markup or the
            // receiver's parse fails.
            p_out.print(m_action);
            p_out.println("</action><security><![CDATA[");

            //get the encryption interface for encrypting our message
            EncryptionRoutine l_enRoutine = Parameters.getEncryptionRoutine();

            //the one property we are using for security in this message
            String l_dbPassword = ParameterMaster.getBaseDBPassword();

            //Encrypt the password and write it in hex format to ensure
            //that all XML sensitive characters are removed.
            byte[] l_cipher = l_enRoutine.encrypt(l_dbPassword.getBytes(StandardCharsets.UTF_8));
            // Hex output contains only hex digits, so it cannot end the CDATA section early; parse
            // trims surrounding whitespace before decoding.
            String l_encStr = Hex.bytesToHex(l_cipher);

            //Insert the string now contained in l_encStr.
            p_out.print(l_encStr);

            //finish the tag.
            p_out.println("]]></security>");

            // END GATHERING MESSAGE

            // BEGIN GATHERING DATA PAIRS
            Enumeration l_e = m_nameValuePairs.keys();

            while(l_e.hasMoreElements())
            {
                String l_key = (String)l_e.nextElement();
                p_out.print("<valuepair><name>");
                // Keys are written unescaped outside CDATA, so a key with markup characters
                // produces a message parse rejects.
                p_out.print(l_key);
                p_out.print("</name><value><![CDATA[");
                // A value containing "]]>" would close the CDATA section early and break the
                // message.
                p_out.print(m_nameValuePairs.get(l_key));
                p_out.println("]]></value></valuepair>");
            }

            p_out.println("</adminMessage>");
        }
        catch(Exception l_uee)
        {
            // Any failure, including a missing encryption routine or password, is wrapped so
            // callers see only InternalException; output already printed is not withdrawn.
            throw new InternalException("AdminMessage:100",l_uee);
        }
    }

    private boolean m_isLocal;
    private String m_action;
    private Properties m_nameValuePairs = new Properties();

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/AdminMessage.java#32 $");
    }
}
