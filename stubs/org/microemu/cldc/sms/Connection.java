// The SMS billing stand-in: MicroEmulator's Connector opens this class for "sms://" addresses.
// It answers unpaid: send fails unless a test has set paid.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection
	implements MessageConnection, ConnectionImplementation
{

	public static boolean paid;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		return this;
	}

	public Message newMessage(String type)
	{
		return new TextMessage() {
			public void setPayloadText(String text)
			{
			}
		};
	}

	public void send(Message message) throws IOException
	{
		if(!paid)
		{
			throw new IOException("unpaid");
		}
	}

	public void close()
	{
	}
}
