#!/usr/bin/env bash
# Builds the jar, fetches Tomcat 9 and unpacks it under target/, puts the jar and its runtime
# dependencies into Tomcat's lib, lays in this folder's configuration and runs Tomcat in the
# foreground on 127.0.0.1:8080.
set -e
cd "$(dirname "$0")/.."
VERSION=9.0.98
TOMCAT=target/apache-tomcat-$VERSION
mvn -q -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
mvn -q dependency:unpack -Dartifact=org.apache.tomcat:tomcat:$VERSION:tar.gz -DoutputDirectory=target
cp target/saml2-security-*.jar target/lib/*.jar "$TOMCAT/lib/"
cp tomcat/conf/server.xml "$TOMCAT/conf/"
rm -rf "$TOMCAT/webapps/saml2"
cp -r tomcat/webapps/saml2 "$TOMCAT/webapps/"
export CATALINA_HOME="$PWD/$TOMCAT" CATALINA_BASE="$PWD/$TOMCAT"
export CATALINA_OPTS="-Dcom.sylatix.middleware.SAML2.bindings.tomcat.customAuthenticatorsDirectory=$PWD/tomcat/authenticators"
exec bash "$TOMCAT/bin/catalina.sh" run
