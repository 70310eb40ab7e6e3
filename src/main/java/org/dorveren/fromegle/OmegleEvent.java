package org.dorveren.fromegle;

//This class defines all types of Omegle event data elements into one class.
public class OmegleEvent
{
  public static final int SERVER=0;
  public static final int YOU=1;
  public static final int STRANGER=2;
  public static final int SPY_1=3;
  public static final int SPY_2=4;
  public static final int TYPING_1=5;
  public static final int TYPING_2=6;
  public static final int YOU_TO_SPY_1=7,YOU_TO_SPY_2=8;
  /**
   * The adapter tells events apart by comparing these ints, so all values must stay distinct.
   */
  public static final int STRANGER_1=10;
  public static final int STRANGER_2=11;
  public static final int BROADCAST=9;
  
  /**
   * Stays null until the adapter stamps it or load sets it. getView calls equals on it, so events
   * in the list need it set.
   */
  public String time;
  public String name;
  /**
   * The adapter reads and writes args[0], so every event needs at least one element.
   */
  public String[] args;
  public int type;
  
  public OmegleEvent(String name, String[] args,int type)
  {
    this.name=name;
    this.args=args;
    this.type=type;
  }
  
  //This is the standard console entry printed to screen or whatever.
  public String toString()
  {
    // For example, name "msg" with args {"hi"} gives "[ msg | hi | ]".
    String s="[ "+name+" | ";
    
    for(int i=0;i<args.length;i++)
    {
      s+=args[i]+" | ";
    }
    
    s+="]";
    
    return s;
  }
  
  static public String createHTMLTableBlock(String who,String time,String message)
  {
    // The arguments are inserted without escaping.
    String s="<tr><td>"+who+"</td><td align=\"right\">"+time+"</td></tr>"+
    "<tr><td colspan=\"2\">"+message+"</td></tr>";
    
    return s;
  }
}
