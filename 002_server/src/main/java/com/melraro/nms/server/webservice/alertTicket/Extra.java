/*
 * A name/value pair marshalled by JAXB as two required elements and passed as extra ticket data.
 * The int and long constructors store their value as decimal text, and the no-argument constructor
 * is the one JAXB uses when unmarshalling.
 */
package com.melraro.nms.server.webservice.alertTicket;

import javax.xml.bind.annotation.XmlElement;

public class Extra
{
	@XmlElement(required=true)
	public String name;
	
	@XmlElement(required=true)
	public String value;
	
	public Extra()
	{
			
	}
	
	public Extra( String name, String value )
	{
		this.name = name;
		this.value = value;
	}
	
	public Extra( String name, int value )
	{
		this( name, String.valueOf( value ) );
	}

	public Extra( String name, long value )
	{
		this( name, String.valueOf( value ) );
	}
	
	
	
	public String toString()
	{
		return 
			"name=" + name + "," +
			"value=" + value;
	}
}
