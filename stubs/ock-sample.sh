#!/usr/bin/env bash
# Stand-in for the real ock start script: it starts no ock daemon. It writes one line a start to its
# stdout (the container's log) and then stays up for a while as a daemon would.
echo "ock start: YARN_OCK_ID=$YARN_OCK_ID YARN_OCK_MEM=$YARN_OCK_MEM host=$(hostname)"
sleep 20
