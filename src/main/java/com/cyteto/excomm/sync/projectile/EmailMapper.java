/*
 * Two-way lookup between employee IDs and email addresses for attendee sync.
 */
package com.cyteto.excomm.sync.projectile;

public interface EmailMapper {

    public String getEmailForEmployee(String employeeId);


    public String getEmployeeForEmail(String email);
}
