require 'roles'

Ksl::Policies.policy('open') { |v| v['day'] == 'Sunday' ? 'closed on Sunday' : true }
Ksl::Policies.policy('owner') { |v| v['user'] == v['owner'] ? true : "#{v['user']} is not the owner" }
Ksl::Policies.policy('admin') { |v| Roles.admin?(v['user']) ? true : "#{v['user']} is not an admin" }
Ksl::Policies.policy('loud') { |v| puts "user #{v['user']}"; $stderr.puts 'warning'; true }
Ksl::Policies.policy('raises') { |v| raise 'broken' }
Ksl::Policies.policy('number') { |v| 42 }
Ksl::Policies.policy('exception') { |v| java.lang.IllegalStateException.new('bad state') }
