#!/usr/bin/env bash
# Prints a Base64 assertion from the stand-in identity provider (StandInIdentityProvider).
# Its arguments are name=value options, e.g. subject=alice groups=users,admins email=alice@example.com
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.sylatix.middleware.SAML2.stubs.StandInIdentityProvider "$@" 2>/dev/null
