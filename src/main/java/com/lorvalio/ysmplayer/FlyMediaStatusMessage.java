/*
 * A mutable status record that a sender fills in and posts to a handler. Only the sender id is
 * fixed at construction. The type and the int value default to 0, and the string defaults to null
 * until they are set.
 */
package com.lorvalio.ysmplayer;

/**
 * A status report posted to a handler: who sent it, its type and an int and a string value.
 */
public class FlyMediaStatusMessage
{
    private final int senderId;
    private int messageType;
    private int intValue;
    private String strValue;

    public FlyMediaStatusMessage(int senderId)
    {
        this.senderId = senderId;
    }

    public int getSenderId()
    {
        return senderId;
    }

    public int getMessageType()
    {
        return messageType;
    }

    public void setMessageType(int messageType)
    {
        this.messageType = messageType;
    }

    public int getIntValue()
    {
        return intValue;
    }

    public void setIntValue(int intValue)
    {
        this.intValue = intValue;
    }

    public String getStrValue()
    {
        return strValue;
    }

    public void setStrValue(String strValue)
    {
        this.strValue = strValue;
    }

    @Override
    public String toString()
    {
        // Prints all four fields, which is useful when logging handler messages.
        return "FlyMediaStatusMessage sender: " + senderId + ", type: " + messageType + ", int: " + intValue + ", str: " + strValue;
    }
}
