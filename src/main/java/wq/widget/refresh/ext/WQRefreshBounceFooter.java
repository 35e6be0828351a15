/*
 * Supplies a blank View as content, so this footer draws nothing itself.
 */
package wq.widget.refresh.ext;

import android.view.View;
import android.view.ViewGroup;

public class WQRefreshBounceFooter extends WQRefreshAbsFooter
{
	@Override
	protected View onCreateView(ViewGroup parent)
	{
		return new View(parent.getContext());
	}
}
