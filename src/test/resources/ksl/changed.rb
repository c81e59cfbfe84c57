Ksl::Policies.policy('open') { |v| 'closed for good' }
