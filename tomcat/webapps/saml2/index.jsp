<%@ page contentType="text/plain; charset=UTF-8" %>
Principal: <%= request.getUserPrincipal() %>
isUserInRole("admins"): <%= request.isUserInRole("admins") %>
