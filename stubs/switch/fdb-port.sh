#!/bin/sh
# Switch stand-in: snmpd's pass script for dot1dTpFdbPort. A get of .1.3.6.1.2.1.17.4.3.1.2.<mac>
# answers the port that fdb.txt gives for that MAC; a MAC that the table lacks gets nothing, so
# snmpd answers noSuchName. Walks are not answered.
[ "$1" = "-g" ] || exit 0
port=$(awk -v m="${2#.1.3.6.1.2.1.17.4.3.1.2.}" '$1 == m { print $2 }' "$(dirname "$0")/fdb.txt")
[ -n "$port" ] && printf '%s\ninteger\n%s\n' "$2" "$port"
exit 0
