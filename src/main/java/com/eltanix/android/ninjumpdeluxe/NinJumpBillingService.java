package com.eltanix.android.ninjumpdeluxe;

import com.eltanix.android.androidiab.BFSBillingService;

/**
 *	NinJumpBillingService
 *
 *	The game's Google Play billing service, declared in the manifest and bound by the billing addon
 */
public class NinJumpBillingService
	extends
		BFSBillingService
{
}
