/*
 * Overrides the inherited setArgument to bind one PreparedStatement parameter, passing the index
 * n, the type code and the value unchanged to the parent implementation for every type code.
 */
package com.splunk.dbx.connector.argument.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class OracleArgumentRegisterImpl extends DefaultArgumentRegisterImpl {

    @Override
    public void setArgument(PreparedStatement pstmt, int n, int dataType, Object argument) throws SQLException {
        // both branches currently use the default handling
        if (dataType == 100 || dataType == 101) {
            super.setArgument(pstmt, n, dataType, argument);
        } else {
            super.setArgument(pstmt, n, dataType, argument);
        }
    }
}
