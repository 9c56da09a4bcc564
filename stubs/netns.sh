#!/usr/bin/env bash
# Stand-in for the device's network: a network namespace, made once, in which the library, the
# tests and the stand-in head-end (HeadEnd.java) run, so that no multicast leaves this machine.
# It holds lo and a veth pair whose inner end is named eth0 (10.99.0.1/24, route 224.0.0.0/4).
# Usage, as root: stubs/netns.sh COMMAND [ARGS...]   runs COMMAND inside the namespace.
set -e
NS=valeria
if ! ip netns list | grep -qw "$NS"; then
    ip netns add "$NS"
    ip -n "$NS" link set lo up
    ip -n "$NS" link add veth0 type veth peer name eth0
    ip -n "$NS" link set veth0 up
    ip -n "$NS" link set eth0 up
    ip -n "$NS" addr add 10.99.0.1/24 dev eth0
    ip -n "$NS" route add 224.0.0.0/4 dev eth0
fi
exec ip netns exec "$NS" "$@"
