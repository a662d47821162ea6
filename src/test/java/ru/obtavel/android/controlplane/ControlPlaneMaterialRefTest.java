/*
 * Exercises ControlPlaneMaterialRef.parse on decision JSON and ControlPlaneSessionGrant.isUsable
 * on grant JSON, through an allowed decision, a denied one, refused input and grants that must not
 * be used.
 */
package ru.obtavel.android.controlplane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ControlPlaneMaterialRefTest {
    @Test
    public void allowedDecisionIsReadyWithItsGrant() throws Exception {
        // The grant runs from 10 to 20, so at 19 it is expected usable, and the decision reads as
        // ready.
        ControlPlaneMaterialRef ref = ControlPlaneMaterialRef.parse("{\"request_id\":\"r1\",\"decision\":\"allowed\","
                + "\"material\":{\"material_ref\":\"m1\",\"credential_ref\":\"c1\",\"session_grant\":{\"session_id\":\"s\","
                + "\"device_id\":\"d\",\"catalog_epoch\":3,\"issued_at\":10,\"expires_at\":20}}}");
        assertEquals("ready", ref.userReadableState());
        assertTrue(ref.hasMaterialRefs());
        assertTrue(ref.sessionGrant.isUsable(19));
    }

    @Test
    public void deniedDecisionTakesFirstCodeInPriorityOrder() throws Exception {
        // payment_failed is expected to beat device_revoked though it is listed second, so codes
        // are ranked by priority; the padded code is trimmed and the empty one dropped, leaving
        // two.
        ControlPlaneMaterialRef ref = ControlPlaneMaterialRef.parse(
                "{\"decision\":\"denied\",\"reason_codes\":[\"device_revoked\",\" payment_failed \",\"\"]}");
        assertEquals("payment_failed", ref.userReadableState());
        assertEquals(2, ref.reasonCodes.size());
        // An empty decision is expected to read as blocked.
        assertEquals("blocked", ControlPlaneMaterialRef.parse("{\"decision\":\"\"}").userReadableState());
    }

    @Test
    public void unsafeMaterialIsRefused() {
        // A raw link count, a vless link in upper case in an unrelated field, and blank input are
        // each expected to be refused.
        assertThrows(IllegalArgumentException.class,
                () -> ControlPlaneMaterialRef.parse("{\"decision\":\"allowed\",\"raw_link_count\":1}"));
        assertThrows(IllegalArgumentException.class,
                () -> ControlPlaneMaterialRef.parse("{\"x\":\"VLESS://abc\"}"));
        assertThrows(IllegalArgumentException.class, () -> ControlPlaneMaterialRef.parse("  "));
    }

    @Test
    public void grantIsUnusableWhenRevokedExpiredOrIncomplete() throws Exception {
        JSONObject grant = new JSONObject("{\"session_id\":\"s\",\"device_id\":\"d\",\"catalog_epoch\":1,\"issued_at\":5,\"expires_at\":20}");
        assertTrue(ControlPlaneSessionGrant.fromJson(grant).isUsable(19));
        // At 20, equal to expires_at, the grant is already unusable.
        assertFalse(ControlPlaneSessionGrant.fromJson(grant).isUsable(20));
        // Each case edits a fresh copy so only one thing differs: revoked, a blank device_id or no
        // catalog_epoch makes the grant unusable even at time 1.
        assertFalse(ControlPlaneSessionGrant.fromJson(new JSONObject(grant.toString()).put("revoked", true)).isUsable(1));
        assertFalse(ControlPlaneSessionGrant.fromJson(new JSONObject(grant.toString()).put("device_id", " ")).isUsable(1));
        JSONObject noEpoch = new JSONObject(grant.toString());
        noEpoch.remove("catalog_epoch");
        assertFalse(ControlPlaneSessionGrant.fromJson(noEpoch).isUsable(1));
    }
}
