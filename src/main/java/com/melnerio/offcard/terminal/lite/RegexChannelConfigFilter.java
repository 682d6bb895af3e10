/*
 * Keeps or drops channel configs by testing each config's name against a pattern.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

public class RegexChannelConfigFilter extends ChannelConfigFilter
{
  private final boolean _exclude;
  private final String _pattern;

  public RegexChannelConfigFilter(String pattern, boolean exclude)
  {
    this._pattern = ((String)Util.assign(pattern));
    this._exclude = exclude;
  }

  protected boolean match(IChannelConfig config)
  {
    // The XOR with _exclude inverts the result: a matching name gives true ^ true = false when
    // excluding, and a non-matching name gives false ^ true = true.
    return Legacy.match(config.getName(), this._pattern) ^ this._exclude;
  }
}
