/*
 * Routes pass-related clicks to an implementer: detail clicks hand over a PassDetails or ValuePack
 * with two Integer values, renewals hand over the pass or nothing, and the corporate-flow hook
 * takes no arguments.
 */
package com.calnovo.customer.interfaces;

import com.calnovo.customer.models.PassDetails;
import com.calnovo.customer.models.ValuePack;

public interface PassClickCallback {
    void onCorporatePassDetailClicked(PassDetails passDetails,Integer index, Integer position);

    void onCorporateFlowClicked();

    void onRenewPassClicked(PassDetails pass);

    void onEZPassDetailClicked(PassDetails passDetail,Integer index, Integer type);

    void onValuePackDetailClicked(ValuePack pack,Integer index, Integer type);

    void onValuePackRenew();
}
