/*
 * Tracks commands awaiting a response and, once one waits past its deadline, delivers a synthetic
 * failure to the matching callback. AddTimeoutItem records a TimeoutItem in a shared static list
 * and marks its cookie as valid in a second static map. DeleteTimeoutItem removes the item and
 * clears the cookie. handleTimeout must be called repeatedly for deadlines to fire, and it handles
 * at most one expired item per call through invokeTimeoutResponse. isValidResponse reports whether
 * a cookie is still in the map, so a reply that arrives after its timeout has fired reads as
 * invalid.
 */
package ws.cysano.im.JucoreAdp.ResponseTimeout;

import java.util.HashMap;
import java.util.Vector;

import ws.cysano.im.JucoreAdp.Jucore;
import ws.cysano.im.JucoreAdp.Trace.CMJTracer;
import ws.cysano.im.JucoreAdp.Types.CONSTANTS;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ActivationResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.AddGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.ClientConnectedIndication;
import ws.cysano.im.JucoreAdp.Types.DataStructs.CommonCmdResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeActiveResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteFriendsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.DeleteGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.QuerySystemContactsResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.RegisterResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.SearchUserResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateGroupResponse;
import ws.cysano.im.JucoreAdp.Types.DataStructs.UpdateProfileResponse;

public class TimeoutManager
{
    /**
     * Error code placed in every synthetic timeout response built by invokeTimeoutResponse, so
     * callbacks can tell a timeout from a real reply.
     */
    public final static int TIME_OUT_ERROR_CODE = -70867086;
    /**
     * Default wait used by the three-argument AddTimeoutItem.
     */
    private static final int TIME_OUT_MILLISECOND = 15000;

    /**
     * Pending items in insertion order; handleTimeout scans them front to back, so among several
     * expired items the oldest added fires first.
     */
    private static Vector<TimeoutItem> timeoutItems = new Vector<TimeoutItem>();

    // cookies of responses still awaited, mapped to their timeout type
    private static HashMap<Long, Integer> validResponse = new HashMap<Long, Integer>();

    /**
     * Only presence in the map matters; the stored timeout type is not consulted. A cookie never
     * added, or already cleared by a delete or a fired timeout, returns false.
     */
    public static boolean isValidResponse(long cmdCookie)
    {
        boolean flag = false;
        if(validResponse.get(cmdCookie) != null)
        {
            CMJTracer.i("checkValidResponse","cmdCookie: "+cmdCookie+". this jucore response is OK!");
            flag = true;
        }
        else
        {
            CMJTracer.i("checkValidResponse","cmdCookie: "+cmdCookie+". this jucore response is already time out, will be discarded!");
        }
        return flag;
    }

    /**
     * HashMap.put overwrites any earlier type stored under the same cookie, so the map holds one
     * entry per cookie even when several items share it.
     */
    public static void validateResponse(int timeoutType,long cmdCookie)
    {
        CMJTracer.i("validateResponse","cmdCookie: "+cmdCookie+". wait this jucore response for 15s, then invalidate it!");
        validResponse.put(cmdCookie, timeoutType);
    }

    /**
     * Removes by cookie alone. Any other pending item with the same cookie loses its valid mark
     * too.
     */
    public static void invalidateResponse(long cmdCookie)
    {
        CMJTracer.i("invalidateResponse","cmdCookie: "+cmdCookie+". response invalidated, the next rsp(if has) will be discarded!");
        validResponse.remove(cmdCookie);
    }

    /**
     * The deletion must run before validateResponse, because DeleteTimeoutItem clears the cookie
     * and would otherwise undo the mark just set. Deleting first also keeps this path from adding
     * a second item with the same type, cookie and tag. The timestamp taken here is what
     * handleTimeout measures the wait from.
     */
    public static void AddTimeoutItem(int timeoutType,int waitMilliSeconds,long cookie,int commandTag)
    {
        if(timeoutItems!= null)
        {
            DeleteTimeoutItem(cookie,commandTag,timeoutType);

            TimeoutItem newItem = new TimeoutItem();
            newItem.timeoutType = timeoutType;
            newItem.timeStamp = System.currentTimeMillis();
            newItem.waitMilliSeconds = waitMilliSeconds;
            newItem.cmdCookie = cookie;
            newItem.commandTag = commandTag;

            timeoutItems.add(newItem);
            TimeoutManager.validateResponse(timeoutType, cookie);
        }
    }

    /**
     * Uses the 15000 ms default. Example: an item added at time 1,000,000 expires once
     * handleTimeout runs at 1,015,000 or later.
     */
    public static void AddTimeoutItem(int timeoutType,long cookie,int commandTag)
    {
        TimeoutManager.AddTimeoutItem(timeoutType, TIME_OUT_MILLISECOND, cookie, commandTag);
    }

    /**
     * Holds the class lock. Only the first item matching all three of type, cookie and tag is
     * removed; breaking right after remove(i) avoids reading the list past the shifted index. The
     * cookie is invalidated even when no item matched.
     */
    public static synchronized void DeleteTimeoutItem(long cookie,int commandTag,int timeoutType)
    {
        if(timeoutItems!= null)
        {
            int cnt = timeoutItems.size();
            if(cnt > 0)
            {
                for (int i = 0;i<cnt;i++)
                {
                    TimeoutItem item = timeoutItems.get(i);
                    if(item.timeoutType == timeoutType && item.cmdCookie == cookie && item.commandTag == commandTag)
                    {
                        timeoutItems.remove(i);
                        break;
                    }
                }
            }
            TimeoutManager.invalidateResponse(cookie);
        }
    }

    /**
     * Holds the class lock for the whole scan, including the callback it fires. timeNow is read
     * once, so every item is judged against the same instant.
     */
    public static synchronized void handleTimeout()
    {
        if(timeoutItems!= null)
        {
            int cnt = timeoutItems.size();
            if(cnt > 0)
            {
                long timeNow = System.currentTimeMillis();
                String timeoutItemsStr = "";
                // Builds a comma-separated list of pending cookies for the log only; it ends with
                // a trailing ", ".
                for (int j = 0;j<cnt;j++)
                {
                    timeoutItemsStr = timeoutItemsStr + timeoutItems.get(j).cmdCookie;
                    timeoutItemsStr = timeoutItemsStr + ", ";
                }
                CMJTracer.i("handleTimeout", "timeoutItems: "+timeoutItemsStr+" itemsNum: "+cnt);

                // at most one expired item is handled per call
                for (int i = 0;i<cnt;i++)
                {
                    TimeoutItem item = timeoutItems.get(i);
                    // Expired when elapsed time reaches the wait. Example: stamp 1,000,000, wait
                    // 15000, now 1,015,000 gives 15000 >= 15000, so the item fires.
                    if(timeNow - item.timeStamp >= item.waitMilliSeconds)
                    {
                        CMJTracer.i("handleTimeout","one item timeouted - cookie :"+item.cmdCookie);
                        // The callback runs before the item is removed and its cookie cleared, so
                        // inside the callback the cookie still reads as valid. After the break,
                        // any other expired items wait for later calls; three expired items need
                        // three calls.
                        TimeoutManager.invokeTimeoutResponse(item);
                        timeoutItems.remove(i);
                        TimeoutManager.invalidateResponse(item.cmdCookie);
                        break;
                    }
                }

                if(timeoutItems.size() == 0)
                {
                    CMJTracer.i("handleTimeout","has no timeoutItem now" );
                }
            }
        }
    }

    /**
     * Builds the response type that matches item.timeoutType, sets the timeout error code (and the
     * reason "timeout" where the type has one) and passes it to the instance callback with the
     * item's cookie and tag. A type with no case falls to default and delivers nothing, although
     * handleTimeout still removes that item.
     */
    private static void invokeTimeoutResponse(TimeoutItem item)
    {
        CMJTracer.i("invokeTimeoutResponse","time out type: "+item.timeoutType );
        switch(item.timeoutType)
        {
        case CONSTANTS.TIME_OUT_OnConnectResponse:
        {
            ClientConnectedIndication clientConnected_ind = new ClientConnectedIndication();
            // The connect indication carries the code in its result field, and the callback gets
            // no cookie or tag.
            clientConnected_ind.result = TimeoutManager.TIME_OUT_ERROR_CODE;
            Jucore.getInstance().getInstCallback().OnClientConnected(clientConnected_ind);
            break;
        }
        case CONSTANTS.TIME_OUT_OnRegisterResponse:
        {
            RegisterResponse regRsp = new RegisterResponse();
            regRsp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            regRsp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnRegisterResponse(item.cmdCookie, item.commandTag, regRsp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnActivationResponse:
        {
            ActivationResponse activationRsp = new ActivationResponse();
            activationRsp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            activationRsp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnActivationResponse(item.cmdCookie, item.commandTag, activationRsp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnDeActiveResponse:
        {
            DeActiveResponse dresp = new DeActiveResponse();
            dresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            dresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnDeActiveResponse(item.cmdCookie, item.commandTag, dresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnQuerySystemContactsResponse:
        {
            QuerySystemContactsResponse nresp = new QuerySystemContactsResponse();
            nresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            nresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnQuerySystemContactsResponse(item.cmdCookie, item.commandTag, nresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnDeleteFriendsResponse:
        {
            DeleteFriendsResponse dresp = new DeleteFriendsResponse();
            dresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            dresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnDeleteFriendsResponse(item.cmdCookie, item.commandTag, dresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnSearchUserResponse:
        {
            SearchUserResponse sresp = new SearchUserResponse();
            sresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            sresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnSearchUserResponse(item.cmdCookie, item.commandTag, sresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnUpdateMyProfileResponse:
        {
            UpdateProfileResponse uresp = new UpdateProfileResponse();
            uresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            uresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnUpdateMyProfileResponse(item.cmdCookie, item.commandTag, uresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnUpdateMyHeadImageResponse:
        {
            UpdateProfileResponse uresp = new UpdateProfileResponse();
            uresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            uresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnUpdateMyHeadImageResponse(item.cmdCookie, item.commandTag, uresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnAddGroupResponse:
        {
            AddGroupResponse aresp = new AddGroupResponse();
            aresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            aresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnAddGroupResponse(item.cmdCookie, item.commandTag, aresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnDeleteGroupResponse:
        {
            DeleteGroupResponse dresp = new DeleteGroupResponse();
            dresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            dresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnDeleteGroupResponse(item.cmdCookie, item.commandTag, dresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnUpdateGroupUsersResponse:
        {
            UpdateGroupResponse uresp = new UpdateGroupResponse();
            uresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            uresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnUpdateGroupUsersResponse(item.cmdCookie, item.commandTag, uresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnRegisterPrimaryPhoneNumberResponse:
        {
            CommonCmdResponse aresp = new CommonCmdResponse();
            aresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            aresp.errReason = "timeout";
            // This callback takes an extra argument, and -1 is passed for it because a timeout has
            // no real value to report.
            Jucore.getInstance().getInstCallback().OnRegisterPrimaryPhoneNumberResponse(item.cmdCookie, item.commandTag,-1, aresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnActivatePrimaryPhoneNumberResponse:
        {
            CommonCmdResponse aresp = new CommonCmdResponse();
            aresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            aresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnActivatePrimaryPhoneNumberResponse(item.cmdCookie, item.commandTag, aresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnDeleteMyHeadImageResponse:
        {
            UpdateProfileResponse dresp = new UpdateProfileResponse();
            dresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            dresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnDeleteMyHeadImageResponse(item.cmdCookie, item.commandTag, dresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnUpdateGroupNameResponse:
        {
            UpdateGroupResponse uresp = new UpdateGroupResponse();
            uresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            uresp.errReason = "timeout";
            Jucore.getInstance().getInstCallback().OnUpdateGroupNameResponse(item.cmdCookie, item.commandTag, uresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnQuitGroupResponse:
        {
            CommonCmdResponse dresp = new CommonCmdResponse();
            dresp.errCode = TimeoutManager.TIME_OUT_ERROR_CODE;
            dresp.errReason = "timeout";
            // The extra long argument gets -1L, as no real value exists on a timeout.
            Jucore.getInstance().getInstCallback().OnQuitGroupResponse(item.cmdCookie, item.commandTag,-1L, dresp);
            break;
        }
        case CONSTANTS.TIME_OUT_OnCreateUpload:
        {
            // Upload creation reports through the uploader callback rather than the instance
            // callback, passing the error code and 0L, with no cookie or tag.
            Jucore.getInstance().getUploaderCallback().OnCreateObject(TimeoutManager.TIME_OUT_ERROR_CODE,0L);
            break;
        }
        default:
            break;
        }
    }
}
