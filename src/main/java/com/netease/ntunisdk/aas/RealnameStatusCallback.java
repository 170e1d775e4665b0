/*
 * Maps a client real-name query onto the callback wrapper's onCheckResult, always sending a
 * realname_status string plus two flags. A failure reports the error's status code through
 * AasUtils.codeOf with both flags false, and returns false.
 */
package com.netease.ntunisdk.aas;

import com.netease.ntunisdk.aas.net.ApiResponse2;
import com.netease.ntunisdk.aas.net.ClientQueryResponse;

import java.util.HashMap;

public final class RealnameStatusCallback
  implements EventExecuteListener
{
  public final AntiAddiction addiction;
  
  public RealnameStatusCallback(AntiAddiction paramAntiAddiction)
  {
    this.addiction = paramAntiAddiction;
  }
  
  @Override
  public final boolean onEventFailure(GameEvent paramGameEvent, int paramInt1, String paramString, int paramInt2)
  {
    CallbackWrapper localCallbackWrapper = this.addiction.callback;
    String str = AasUtils.codeOf(paramInt2);
    HashMap localHashMap = new HashMap();
    localHashMap.put("realname_status", str);
    localCallbackWrapper.onCheckResult(false, false, localHashMap);
    return false;
  }
  
  @Override
  public final void onEventSuccess(GameEvent paramGameEvent, ApiResponse2 paramApiResponse2)
  {
    ClientQueryResponse localClientQueryResponse = (ClientQueryResponse)paramApiResponse2;
    int i = localClientQueryResponse.ageRange;
    CallbackWrapper localCallbackWrapper;
    HashMap localHashMap;
    // ageRange 4 reports status "2" with the first flag true.
    if (i == 4)
    {
      localCallbackWrapper = this.addiction.callback;
      localHashMap = new HashMap();
      localHashMap.put("realname_status", "2");
      localCallbackWrapper.onCheckResult(true, false, localHashMap);
      return;
    }
    // ageRange 1, 2 or 3 reports status "1" with the second flag true.
    if ((i == 1) || (i == 2) || (i == 3))
    {
      localCallbackWrapper = this.addiction.callback;
      localHashMap = new HashMap();
      localHashMap.put("realname_status", "1");
      localCallbackWrapper.onCheckResult(false, true, localHashMap);
      return;
    }
    if (i == -1)
    {
      localCallbackWrapper = this.addiction.callback;
      // For ageRange -1, subcode 4 forces the guide value to 1; otherwise aasGuide is used, and
      // the second flag is true unless that value is 3. Example: subcode 0 with aasGuide 3 gives
      // false, while subcode 4 gives true.
      int j = localClientQueryResponse.subcode == 4 ? 1 : localClientQueryResponse.aasGuide;
      boolean bool = j != 3;
      localHashMap = new HashMap();
      localHashMap.put("realname_status", "3");
      localCallbackWrapper.onCheckResult(false, bool, localHashMap);
      return;
    }
    // Any other ageRange, 0 included, reports status "0" with both flags false.
    localCallbackWrapper = this.addiction.callback;
    localHashMap = new HashMap();
    localHashMap.put("realname_status", "0");
    localCallbackWrapper.onCheckResult(false, false, localHashMap);
  }
}
