/*
 * Keeps the chat transcript of events shown in a list view, with one row for each stored event,
 * and turns each event into a themed row view or an HTML log fragment. Incoming events pass
 * through addOmegleEvent, which stamps the time, rewrites status events into server text and folds
 * back-to-back server events into one row. Three shared placeholder events stand for "is typing"
 * rows; the showTyping methods add and remove them. save and load copy the list through a Bundle
 * as four parallel lists. getItemViewType picks one of six row layouts from the event name and the
 * "darktheme" preference, and getView fills recycled rows through a ViewHolder.
 */
package org.dorveren.fromegle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hirondelle.web4j.util.EscapeChars;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

//For now, each OmegleEvent is it's own data element.

public class OmegleAdapter extends BaseAdapter
{
  //Placeholder events shown while someone is typing.
  
  private OmegleEvent typingEvent=new OmegleEvent("typing",new String[]{""},OmegleEvent.SERVER);
  /**
   * The placeholders are matched by identity in isTypingPlaceholder. The showTyping methods add
   * each one at most once and remove it again by reference.
   */
  private OmegleEvent typingEventStranger1=new OmegleEvent("spyTyping",new String[]{""},OmegleEvent.STRANGER_1);
  private OmegleEvent typingEventStranger2=new OmegleEvent("spyTyping",new String[]{""},OmegleEvent.STRANGER_2);
  
  //End special cases of elements.
  
  //Shared static instance of LayoutInflater.
  protected static LayoutInflater inflater=null;
  
  /**
   * Rows in display order, so a list index equals the row position the ListView asks for.
   */
  protected ArrayList<OmegleEvent> eventsList;
  /**
   * Bundle keys for the four parallel lists written by save and read by load.
   */
  public final String STATE_TYPES="OMEGLE_ADAPTER_TYPES";
  public final String STATE_NAMES="OMEGLE_ADAPTER_NAMES";
  public final String STATE_TIMES="OMEGLE_ADAPTER_TIMES";
  public final String STATE_ARGS="OMEGLE_ADAPTER_ARGS";
  
  /**
   * View types must run from 0 up to below the count returned by getViewTypeCount, so the six
   * values 0..5 fit TYPE_MAX of 6; adding a type means raising TYPE_MAX as well.
   */
  private final int TYPE_MAX=6;
  private final int TYPE_STRANGER_DARK=0;
  private final int TYPE_YOU_DARK=1;
  private final int TYPE_SERVER_DARK=2;
  private final int TYPE_STRANGER_BRIGHT=3;
  private final int TYPE_YOU_BRIGHT=4;
  private final int TYPE_SERVER_BRIGHT=5;
  
  /**
   * Used to get the inflater and, on every getItemViewType call, the preferences file.
   */
  protected Activity activity;
  
  /**
   * The inflater is static, so each new adapter replaces it for all instances with one taken from
   * its own activity.
   */
  public OmegleAdapter(Activity a)
  {
    super();
    
    activity=a;
    eventsList=new ArrayList<OmegleEvent>();
    
    //Set up the inflater.
    inflater=(LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  }
  
  //This function must be called in other functions to update the colors.
  public void updateColors(SharedPreferences sp)
  {
    // This only triggers a rebind. The theme is read again from the preferences file by
    // getItemViewType for each row, so the new colors show up on the next layout pass.
    notifyDataSetChanged();
  }
 
  /**
   * The passed event is changed in place: its time, its type and args[0] can all be rewritten
   * before it is stored or merged. Events named suggestSpyee are dropped without any change or
   * notification.
   */
  public void addOmegleEvent(OmegleEvent oe)
  {
    //Set the date.
    //Do not deal with Suggest Spyee Info!
    if(!oe.name.equals("suggestSpyee"))
    {
      // The time is taken when the event arrives, to the minute. It is also used in getView to
      // hide repeated time stamps.
      oe.time=(String)DateFormat.format("hh:mm AA",new GregorianCalendar());
  
      //Status events are turned into server events.
      if(oe.name.equals("spyDisconnected"))
      {
        // Any type other than STRANGER_1 is labelled as Stranger 2 here.
        if(oe.type==OmegleEvent.STRANGER_1)
          oe.args[0]="Stranger 1 Disconnected.";
        else
          oe.args[0]="Stranger 2 Disconnected.";
          
        oe.type=OmegleEvent.SERVER;
      }
      else if(oe.name.equals("connected"))
      {
        oe.type=OmegleEvent.SERVER;
        oe.args[0]="Connected!";
      }
      else if(oe.name.equals("connecting"))
      {
        oe.type=OmegleEvent.SERVER;
        oe.args[0]="Connecting...";
      }
      else if(oe.name.equals("strangerDisconnected"))
      {
        oe.type=OmegleEvent.SERVER;
        oe.args[0]="Stranger Disconnecting...";
      }
      else if(oe.name.equals("meDisconnected"))
      {
        oe.type=OmegleEvent.SERVER;
        oe.args[0]="Disconnecting...";
      }
      else if(oe.name.equals("waiting"))
      {
        oe.type=OmegleEvent.SERVER;
        oe.args[0]="Waiting...";
      }
      else if(oe.name.equals("serverMessage"))
      {
        oe.type=OmegleEvent.SERVER;
      }
      else if(oe.name.equals("count"))
      {
        // For example, args[0] of "5" becomes "There are 5 users on Omegle!".
        oe.args[0]="There are "+oe.args[0]+" users on Omegle!";
        oe.type=OmegleEvent.SERVER;
      }
      else if(oe.name.equals("commonLikes"))
      {
        oe.args[0]="You and the stranger both like "+oe.args[0];
        oe.type=OmegleEvent.SERVER;
      }
      
      //If we have any events. Typing placeholders are always added.
      if(eventsList.size()>0 && !isTypingPlaceholder(oe))
      {
        //Find the last event that is not a typing placeholder.
        int pos=eventsList.size();
        // This walks back past trailing placeholders. With the list [msg, typing], pos goes 1 to 0
        // and stops on msg. If every entry is a placeholder the loop stops at index 0 on a
        // placeholder, and the check below then treats the event as new.
        OmegleEvent eventToProcess;
        
        do
        {
          pos--;
          eventToProcess=eventsList.get(pos);
        }while(pos>0 && isTypingPlaceholder(eventToProcess));
        
        //If the current event matches the last one, either append or block this. A placeholder takes neither.
        if(eventToProcess.type==oe.type && !isTypingPlaceholder(eventToProcess))
        {
          //Block this event altogether if it has no args.
          if(oe.args[0].equals(""))
          {
            // Empty text is dropped only when the event has the same type as the last real event;
            // otherwise it still gets its own row.
            return;
          }
          if(eventToProcess.type==OmegleEvent.SERVER)
          {
            // Consecutive server events share one row. If the last row reads "Connecting..." and a
            // waiting event arrives, that row becomes "Connecting...<br/>Waiting..." and nothing
            // is appended. The earlier row keeps its original time.
            eventToProcess.args[0]+="<br/>"+oe.args[0]; //Append a new line.
          }
          else
          {
            // Chat lines of the same sender stay as separate rows and are not concatenated.
            eventsList.add(oe);
          }
        }
        //Put this in the queue if it's a completely new event.
        else
        {
          eventsList.add(oe);
        }
      }
      else
      {
        // This reached for the first event, and for any typing placeholder, which is always
        // appended at the end. Adding a placeholder again also gives it a new time.
        eventsList.add(oe);
      }
        
      //Since we either updated one event or added a new event, we notify the system that we've changed the data set.
      notifyDataSetChanged();
    }
  }
  
  private boolean isTypingPlaceholder(OmegleEvent oe)
  {
    // Reference comparison, so a loaded or newly built event with the same name is never taken for
    // a placeholder.
    return oe==typingEvent || oe==typingEventStranger1 || oe==typingEventStranger2;
  }
  
  public void removeOmegleEvent(OmegleEvent oe)
  {
    // OmegleEvent does not override equals, so this removes by identity. Nothing is notified when
    // the event is absent.
    if(eventsList.remove(oe))
    {
      notifyDataSetInvalidated();
      notifyDataSetChanged();
    }
  }
  
  /**
   * Only args[0] of each event is kept. Placeholders are left out so a restored list never holds
   * stale "typing" rows.
   */
  public void save(Bundle inState)
  {
    //Serializing this load is soooooo looooong.
    ArrayList<Integer> types=new ArrayList<Integer>(eventsList.size());
    ArrayList<CharSequence> names=new ArrayList<CharSequence>(eventsList.size());
    ArrayList<CharSequence> times=new ArrayList<CharSequence>(eventsList.size());
    ArrayList<CharSequence> args=new ArrayList<CharSequence>(eventsList.size());
    
    for(OmegleEvent o : eventsList)
    {
      if(!isTypingPlaceholder(o))
      {
        types.add(o.type);
        names.add(o.name);
        times.add(o.time);
        args.add(o.args[0]);
      }
    }
    
    inState.putIntegerArrayList(STATE_TYPES,types);
    inState.putCharSequenceArrayList(STATE_NAMES,names);
    inState.putCharSequenceArrayList(STATE_TIMES,times);
    inState.putCharSequenceArrayList(STATE_ARGS,args);
  }
  
  /**
   * A null Bundle, or any of the four lists missing, leaves the current list untouched.
   */
  public void load(Bundle inState)
  {
    if(inState!=null)
    {
      ArrayList<Integer> types=inState.getIntegerArrayList(STATE_TYPES);
      ArrayList<CharSequence> names=inState.getCharSequenceArrayList(STATE_NAMES);
      ArrayList<CharSequence> times=inState.getCharSequenceArrayList(STATE_TIMES);
      ArrayList<CharSequence> args=inState.getCharSequenceArrayList(STATE_ARGS);
      
      //Before we load, we've gotta test to see if these are valid.
      //If something is null, just block loading altogether.
      if(types==null || names==null || times==null || args==null)
      {
        return;
      }
      
      //Clear the entire events list. We need it to be the same as the new array.
      eventsList.clear();
      
      // Index itr of each list describes one event, in the order save wrote them. Loaded events
      // are new objects, so none is a placeholder.
      for(int itr=0;itr<types.size();itr++)
      {
        OmegleEvent o=new OmegleEvent((String)names.get(itr),new String[]{(String)args.get(itr)},types.get(itr));
        o.time=(String)times.get(itr);
        
        eventsList.add(o);
      }
      
      //Once these arrays are added, we notify that we've updated them:
      notifyDataSetChanged();
    }
  }
  
  public void showTyping(boolean isTyping)
  {
    Log.d("TYPE","Show Typing: "+isTyping);
    
    if(isTyping)
    {
      // Guards against a second placeholder row when typing is reported repeatedly.
      if(!eventsList.contains(typingEvent))
      {
        addOmegleEvent(typingEvent);
      }
    }
    else
    {
      // This is a no-op when the placeholder is not shown.
      removeOmegleEvent(typingEvent);
    }
  }
  
  public void showTypingStranger1(boolean isTyping)
  {
    if(isTyping)
    {
      if(!eventsList.contains(typingEventStranger1))
      {
        addOmegleEvent(typingEventStranger1);
      }
    }
    else
    {
      removeOmegleEvent(typingEventStranger1);
    }
  }
  
  public void showTypingStranger2(boolean isTyping)
  {
    if(isTyping)
    {
      if(!eventsList.contains(typingEventStranger2))
      {
        addOmegleEvent(typingEventStranger2);
      }
    }
    else
    {
      removeOmegleEvent(typingEventStranger2);
    }
  }
  
  public void clear()
  {
    //Clear all from the main list.
    eventsList.clear();
    
    //Notify the main list that the data set has changed.
    notifyDataSetChanged();
  }
  
  public int getCount()
  {
    return eventsList.size();
  }
  
  public Object getItem(int position)
  {
    return eventsList.get(position);
  }
  
  public long getItemId(int position)
  {
    // The id is the position, so ids shift whenever a row is removed.
    return position;
  }
  
  public int getViewTypeCount()
  {
    return TYPE_MAX;
  }
  
  public int getItemViewType(int position)
  {
    // The preferences are read on every call, and the dark theme is the default when no value is
    // stored.
    OmegleEvent oe=eventsList.get(position);
    
    //This hack determines which type it is in this list.
    //This should probably be done differently
    SharedPreferences sp=activity.getSharedPreferences("FroMeglePreferences",Activity.MODE_PRIVATE);
    
    //Dark Theme
    if(sp.getBoolean("darktheme",true))
    {
      if(oe.name.equals("gotMessage"))
      {
        return TYPE_STRANGER_DARK;
      }
      else if(oe.name.equals("msg"))
      {
        return TYPE_YOU_DARK;
      }
      else if(oe.name.equals("spyMessage"))
      {
        // In spy mode, messages from Stranger 1 use the "you" layout and all others use the
        // stranger layout.
        if(oe.type==OmegleEvent.STRANGER_1)
        {
          return TYPE_YOU_DARK;
        }
        return TYPE_STRANGER_DARK;
      }
      else
      {
        return TYPE_SERVER_DARK;
      }
    }
    //Bright Theme:
    else
    {
      if(oe.name.equals("gotMessage"))
      {
        return TYPE_STRANGER_BRIGHT;
      }
      else if(oe.name.equals("msg"))
      {
        return TYPE_YOU_BRIGHT;
      }
      else if(oe.name.equals("spyMessage"))
      {
        if(oe.type==OmegleEvent.STRANGER_1)
        {
          return TYPE_YOU_BRIGHT;
        }
        return TYPE_STRANGER_BRIGHT;
      }
      else
      {
        return TYPE_SERVER_BRIGHT;
      }
    }
  }
  
  /**
   * Cached on each row view as its tag, so recycled rows skip findViewById.
   */
  static public class ViewHolder
  {
    public TextView
      time,
      message;
  }
  
  public View getView(int position,View convertView,ViewGroup parent)
  {
    CharSequence timeStamp="";
    CharSequence messageText="";
    
    // The type is computed before inflating. The list only hands back convertViews that were made
    // for the same type, so the cast tag always matches the layout.
    int type=getItemViewType(position);
    ViewHolder holder;
    
    if(convertView==null)
    {
      holder=new ViewHolder();
      
      switch(type)
      {
        case TYPE_STRANGER_DARK:
          // Passing a null parent inflates without parent layout params.
          convertView=inflater.inflate(R.layout.dark_row_stranger,null);
          break;
              
        case TYPE_YOU_DARK:
          convertView=inflater.inflate(R.layout.dark_row_you,null);
          break;
          
        case TYPE_SERVER_DARK:
          convertView=inflater.inflate(R.layout.dark_row_server,null);
          break;
          
        case TYPE_STRANGER_BRIGHT:
          convertView=inflater.inflate(R.layout.bright_row_stranger,null);
          break;
          
        case TYPE_YOU_BRIGHT:
          convertView=inflater.inflate(R.layout.bright_row_you,null);
          break;
          
        case TYPE_SERVER_BRIGHT:
          convertView=inflater.inflate(R.layout.bright_row_server,null);
          break;
      }
      
      holder.time=(TextView)convertView.findViewById(R.id.rowTime);
      holder.message=(TextView)convertView.findViewById(R.id.rowText);
      
      convertView.setTag(holder);
    }
    else
    {
      holder=(ViewHolder)convertView.getTag();
    }
    
    //Since the list can change, we must grab this EVERY time this is processed.
    OmegleEvent oe=eventsList.get(position);
    
    //Before anything, we want to check to see if the time is the same; if it is, we obliterate it.
    
    if(position>0)
    {
      OmegleEvent prevOE=eventsList.get(position-1);
      
      // The time is hidden when this row has the same minute and sender type as the previous row.
      // For example, two messages from the same stranger at 10:15 PM show only one time stamp.
      if(!(prevOE.time.equals(oe.time) && prevOE.type==oe.type))
      {
        holder.time.setVisibility(View.VISIBLE);
        holder.time.setText(oe.time);
      }
      else
      {
        holder.time.setVisibility(View.GONE);
      }
    }
    else
    {
      holder.time.setVisibility(View.VISIBLE);
      holder.time.setText(oe.time);
    }
    
    //If this is one of these types of strings, we know how we want to handle it.
    if(oe.name.equals("connected") || oe.name.equals("connecting") || oe.name.equals("waiting") || oe.name.equals("strangerDisconnected") || oe.name.equals("serverMessage") || oe.name.equals("commonLikes") || oe.name.equals("meDisconnected"))
    {
      // These texts were already set by addOmegleEvent, and merged server text may hold <br/> tags
      // that serverMessage turns into line breaks.
      messageText=serverMessage(oe.args[0]);
    }
    else if(oe.name.equals("spyDisconnected"))
    {
      messageText=serverMessage(oe.args[0]);
    }
    else if(oe.name.equals("gotMessage"))
    {
      timeStamp=oe.time;
      messageText=oe.args[0];
    }
    else if(oe.name.equals("msg"))
    {
      timeStamp=oe.time;
      messageText=oe.args[0];
    }
    else if(oe.name.equals("typing"))
    {
      messageText=serverMessage("Stranger is Typing...");
    }
    else if(oe.name.equals("spyTyping"))
    {
      if(oe.type==OmegleEvent.STRANGER_1)
      {
        messageText=serverMessage("Stranger 1 is Typing...");
      }
      else if(oe.type==OmegleEvent.STRANGER_2)
      {
        messageText=serverMessage("Stranger 2 is Typing...");
      }
    }
    else if(oe.name.equals("count"))
    {
      messageText=serverMessage(oe.args[0]);
    }
    else if(oe.name.equals("question"))
    {
      messageText=question(oe.args[0]);
    }
    else if(oe.name.equals("spyMessage"))
    {
      timeStamp=oe.time;
      messageText=oe.args[0];
    }
    else
    {
      // Any other name is shown as its raw toString form, such as "[ name | arg | ]".
      messageText=serverMessage(oe.toString()); //Unknown event
    }
    
    // This replaces the time text set above. Only chat message rows keep a time string, while
    // other rows end with empty time text and keep whatever visibility was chosen above.
    holder.time.setText(timeStamp);
    holder.message.setText(messageText);
    
    return convertView;
  }
  
  public List<String> createLoggableList()
  {
    // Every entry is converted in list order, including any typing placeholder that is currently
    // shown.
    List<String> loggableList=new ArrayList<String>(eventsList.size());
    
    for(int itr=0;itr<eventsList.size();itr++)
    {
      loggableList.add(convertToHTMLForLogging(eventsList.get(itr)));
    }
    
    return loggableList;
  }
  
  private String convertToHTMLForLogging(OmegleEvent oe)
  {
    String html="";
    
    // The markup is chosen by sender type first. The name is checked only for events whose type
    // matches none of the four sender types.
    if(oe.type==OmegleEvent.YOU)
    {
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoYou\">You</div>"+
             "<div class=\"logTime\">"+oe.time+"</div></div><div class=\"logContent\">"+
             escapeHTML(oe.args[0])+"</div></div>";
    }
    else if(oe.type==OmegleEvent.STRANGER)
    {
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoStranger\">Stranger</div>"+
             "<div class=\"logTime\">"+oe.time+"</div></div><div class=\"logContent\">"+
             escapeHTML(oe.args[0])+"</div></div>";
    }
    else if(oe.type==OmegleEvent.STRANGER_1)
    {
      // Stranger 1 reuses the logWhoYou class, in line with the "you" row style it gets on screen.
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoYou\">Stranger 1</div>"+
             "<div class=\"logTime\">"+oe.time+"</div></div><div class=\"logContent\">"+
             escapeHTML(oe.args[0])+"</div></div>";
    }
    else if(oe.type==OmegleEvent.STRANGER_2)
    {
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoStranger\">Stranger 2</div>"+
             "<div class=\"logTime\">"+oe.time+"</div></div><div class=\"logContent\">"+
             escapeHTML(oe.args[0])+"</div></div>";
    }
    else if(oe.name.equals("question"))
    {
      // Server text goes in unescaped, so <br/> from merged rows stays as markup. The question
      // branch and the fallback branch produce the same markup and carry no time.
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoServer\">Server</div>"+
           "<div class=\"logTime\"></div></div><div class=\"logContent\">"+oe.args[0]+"</div></div>";
    }
    else
    {
      html="<div class=\"logItem\"><div class=\"logHeader\"><div class=\"logWhoServer\">Server</div>"+
           "<div class=\"logTime\"></div></div><div class=\"logContent\">"+oe.args[0]+"</div></div>";
    }
    
    return html;
  }
  
  private String escapeHTML(String str)
  {
    // Chat text from users is escaped before it goes into the log markup.
    return EscapeChars.forHTML(str);
  }

  protected CharSequence serverMessage(String str)
  {
    // str is parsed as HTML, so any tags in it are rendered rather than shown as text.
    return Html.fromHtml("<font color=\"green\"><b>"+str+"</b></font>");
  }
  
  private CharSequence question(String str)
  {
    // Only the label is green; the question text stays bold in the default color.
    return Html.fromHtml("<font color=\"green\"><b>Question to Discuss: </b></font><b>"+str+"</b>");
  }
  
  private CharSequence youTag()
  {
    return Html.fromHtml("<font color=\"blue\"><b>You</b></font>");
  }
  
  private CharSequence strangerTag()
  {
    return Html.fromHtml("<font color=\"red\"><b>Stranger</b></font>");
  }
  
  private CharSequence stranger1Tag()
  {
    // Stranger 1 gets blue like youTag, and Stranger 2 gets red like strangerTag.
    return Html.fromHtml("<font color=\"blue\"><b>Stranger 1</b></font>");
  }
  
  private CharSequence stranger2Tag()
  {
    return Html.fromHtml("<font color=\"red\"><b>Stranger 2</b></font>");
  }
}
